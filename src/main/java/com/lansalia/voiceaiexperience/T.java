/*
 * Static toast helpers that post to the main looper, so they can be called from any thread; the
 * context variant uses the application context, or App.getApp() when given null.
 */
package com.lansalia.voiceaiexperience;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class T {
    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText( context == null ? App.getApp() : context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(String msg, boolean time) {
    }
    public static void showToast(String msg) {
        showToast(App.getApp(), msg);
    }

    public static void showToast2(String msg) {
        showToast(msg,true);
    }

    public static void showShort(CharSequence msg) {
        // The debuggable flag is checked on each call, and msg must be non-null because toString
        // is called on it.
        if (App.isApkDebugable(App.getApp())) {
            showToast(msg.toString());
        }
    }
}
