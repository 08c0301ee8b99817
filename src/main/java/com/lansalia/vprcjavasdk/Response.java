/*
 * Callback of every VPRCSDK call; VPRCNetImpl.deliver invokes it at most once per call.
 */
package com.lansalia.vprcjavasdk;

/**
 * Answer of an SDK call: the result text, or the error (then result is null).
 * Always delivered on the main looper.
 */
public interface Response {
    void response(String result, Throwable e);
}
