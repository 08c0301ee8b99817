/*
 * Static holder for the voiceprint cloud settings. init must run before any getter, because it
 * keeps the context and reads the manifest values the getters return. Until then the values are
 * null, and getURL has no context to read preferences from.
 */
package com.lansalia.voiceaiexperience.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lansalia.voiceaiexperience.App;

/**
 * Where the voiceprint cloud is and how the app signs in to it. The values come from the
 * manifest meta-data; the super setting's server URL ("journalurl2") overrides the address.
 */
public class DataConfig {
    private static Context context;
    private static String baseurl;
    private static String appid;
    private static String appsecret;
    private static String modeltype;

    public static void init(Context context) {
        // The application context is kept instead of the caller's, so holding it statically does
        // not pin an activity.
        DataConfig.context = context.getApplicationContext();
        baseurl = App.getMetaData(DataConfig.context, "VPRC_BASEURL");
        appid = App.getMetaData(DataConfig.context, "VPRC_APPID");
        appsecret = App.getMetaData(DataConfig.context, "VPRC_APPSECRET");
        modeltype = App.getMetaData(DataConfig.context, "VPRC_MODELTYPE");
    }

    /**
     * The super setting's "journalurl2" when set, else the manifest's VPRC_BASEURL.
     */
    public static String getURL() {
        // The value is trimmed, so a setting of only spaces counts as unset. It is read on every
        // call, so a changed setting applies without calling init again.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("journalurl2", "").trim();
        if (url.length() > 0) {
            return url;
        }
        return baseurl;
    }

    public static String getAppID() {
        return appid;
    }

    public static String getAppSecret() {
        return appsecret;
    }

    public static String getModelType() {
        return modeltype;
    }
}
