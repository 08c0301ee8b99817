/*
 * Lazily creates one Handler bound to the main looper, keeps it on the singleton instance, and
 * returns that same Handler on every later call, so work posted through it runs on the UI thread.
 */
package com.lansalia.voiceaiexperience.customview;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {
    private static final MainHandler ourInstance = new MainHandler();

    public static MainHandler getInstance() {
        return ourInstance;
    }

    private Handler mainhand;

    private MainHandler(){

    }

    public static Handler getMainHandler(){
        if (getInstance().mainhand==null){
            getInstance().mainhand=new Handler(Looper.getMainLooper());
        }
        return getInstance().mainhand;
    }
}
