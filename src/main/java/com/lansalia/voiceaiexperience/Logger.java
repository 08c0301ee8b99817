/*
 * Thin static wrappers over android.util.Log; String.valueOf makes a null message log as the text
 * "null".
 */
package com.lansalia.voiceaiexperience;

import android.util.Log;

/**
 * Writes to the Android log under the given tag.
 */
public class Logger {
    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void v(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
