/*
 * Receives upload percentages, posted to the main looper by VPRCNetImpl.notify and ending with 100
 * on success.
 */
package com.lansalia.vprcjavasdk;

/**
 * Upload progress in percent (0..100).
 */
public interface Progress {
    void notify(int progress);
}
