/*
 * Public, non-final static fields, so any code can replace these credentials at run time.
 */
package com.lansalia.voiceaiexperience.model;

/**
 * The app id and secret a Config starts with; the screens replace them with DataConfig's values
 * from the manifest.
 */
public class Const {
    public static String AppId = "vai-demo-app";
    public static String AppSecret = "vai-demo-secret";
}
