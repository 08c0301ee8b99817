/*
 * Callback pair that SingleAction calls: reset on the outgoing item, then set on the incoming one.
 */
package com.lansalia.voiceaiexperience.utils;

public interface Singleable<T>{
    public void reset(T type);
    public void set(T type);
}
