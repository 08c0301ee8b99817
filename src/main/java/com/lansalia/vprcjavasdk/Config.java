/*
 * Carries the settings that VPRCSDKImpl reads during init and on every request. The static fields
 * are global switches that each request reads at call time. The constructor leaves baseurl null,
 * and login joins it with the path, so setBaseurl has to be called before init.
 */
package com.lansalia.vprcjavasdk;

import android.content.Context;

/**
 * Settings of one SDK session: cloud address, app id and secret, voiceprint model type and the
 * user group (override getGroup_name to choose it). The static fields are shared by every request.
 */
public class Config {
    /**
     * Uploads made with VPRCSdkVoiceprintUploadvad ask the cloud for the liveness (ASV) check.
     */
    public static boolean ASV_CHECK = false;
    /**
     * Product mode: verify, identify, gender and liveness answer the cloud's whole JSON instead
     * of the short forms.
     */
    public static boolean productmode = false;
    /**
     * Milliseconds, for every connection the SDK opens.
     */
    public static int CONNECT_TIMEOUT = 15000;
    /**
     * Read timeout in milliseconds, the companion of CONNECT_TIMEOUT.
     */
    public static int READ_TIMEOUT = 15000;

    private Context context;
    private String baseurl;
    private String appId;
    private String appSecret;
    /**
     * Registration, verification and uploadAsrCheck send this model type unless setModeltype
     * replaces it.
     */
    private String modeltype = "model_vpr_number";

    public Config(Context context, String appId, String appSecret) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * The group whose users this session sees.
     */
    public String getGroup_name() {
        // Every session uses the "default" group unless a subclass overrides this method.
        // loadUsers and every later request send this value as group_name.
        return "default";
    }

    public String getBaseurl() {
        return baseurl;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getModeltype() {
        return modeltype;
    }

    public void setModeltype(String modeltype) {
        this.modeltype = modeltype;
    }
}
