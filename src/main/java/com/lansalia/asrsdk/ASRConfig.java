/*
 * Holds the settings for one streaming recognition session, which ASRSDKAbstract reads when it
 * builds the socket url, the JSON start frame and its recovery decisions. When a VPRCSDK object is
 * attached, the base url, app id and access token getters read from it and ignore the values
 * stored here. All other fields are plain values, and ASRSDKAbstract reads isRestart directly as a
 * field rather than through its getter.
 */
package com.lansalia.asrsdk;

import com.lansalia.vprcjavasdk.VPRCSDK;

public class ASRConfig {
    String baseurl;
    String app_id;
    String access_token;
    int src_sample_rate;
    String model_asr_type;
    String vprmodeltype;
    String groupname;
    boolean isRealtimeVPR;
    /**
     * When true, ASRSDKAbstract rebuilds a dropped connection 5 seconds later. When false, it
     * reports the close with code -999, moves to the error state and tears the socket down.
     */
    boolean isRestart;

    public static boolean sout=true;
    VPRCSDK vprcsdk;

    public VPRCSDK getVprcsdk() {
        return vprcsdk;
    }

    public void setVprcsdk(VPRCSDK vprcsdk) {
        this.vprcsdk = vprcsdk;
    }

    public ASRConfig() {
    }

    /**
     * @param vprcsdk        vpr对象设置值
     * @param model_asr_type listen语言类型
     * @param src_sample_rate 声音采样频率
     */
    public ASRConfig(VPRCSDK vprcsdk, String model_asr_type, int src_sample_rate) {
        // This constructor leaves baseurl, app_id and access_token null, so the session depends on
        // the VPRCSDK getters; isRestart stays false, so a dropped connection is not rebuilt.
        this.vprcsdk = vprcsdk;
        setModel_asr_type(model_asr_type);
        setSrc_sample_rate(src_sample_rate);
    }

    /** 若vprcsdk不为null, 则baseurl,app_id,access_token无效, 字段参考{@link VPRCSDK}
     *
     * @param baseurl          baseurl
     * @param model_asr_type   语言模型类型,listen语言类型
     * @param vprmodeltype     vpr语言模型
     * @param groupname        vpr的组keyvalue
     * @param isRealtimeVPR    是否实时识别
     * @param src_sample_rate  声音采样频率
     * @param isRestart        是否自动重连
     * @param app_id           appid
     * @param access_token     accesstoken
     * */
    public ASRConfig(String baseurl, String app_id, String access_token, int src_sample_rate, String model_asr_type, String vprmodeltype, String groupname, boolean isRealtimeVPR, boolean isRestart) {
        // vprcsdk stays null here, so the three connection getters return these values until
        // setVprcsdk attaches an object.
        this.baseurl = baseurl;
        this.app_id = app_id;
        this.access_token = access_token;
        this.src_sample_rate = src_sample_rate;
        this.model_asr_type = model_asr_type;
        this.vprmodeltype = vprmodeltype;
        this.groupname = groupname;
        this.isRealtimeVPR = isRealtimeVPR;
        this.isRestart = isRestart;

    }

    public int getSrc_sample_rate() {
        return src_sample_rate;
    }

    public void setSrc_sample_rate(int src_sample_rate) {
        this.src_sample_rate = src_sample_rate;
    }

    public String getModel_asr_type() {
        return model_asr_type;
    }

    public void setModel_asr_type(String model_asr_type) {
        this.model_asr_type = model_asr_type;
    }

    public String getVprmodeltype() {
        return vprmodeltype;
    }

    public void setVprmodeltype(String vprmodeltype) {
        this.vprmodeltype = vprmodeltype;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public boolean isRealtimeVPR() {
        return isRealtimeVPR;
    }

    public void setRealtimeVPR(boolean realtimeVPR) {
        isRealtimeVPR = realtimeVPR;
    }

    public boolean isRestart() {
        return isRestart;
    }

    public void setRestart(boolean restart) {
        isRestart = restart;
    }

    public String getBaseurl() {
        // The attached VPRCSDK wins: after setBaseurl("a") with a vprcsdk present, this returns
        // vprcsdk.getBaseu(), and "a" is returned only once vprcsdk is null.
        if (getVprcsdk() != null) {
            return getVprcsdk().getBaseu();
        }
        return baseurl;
    }

    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    public String getApp_id() {
        // As with the base url, the stored app_id is returned only when no VPRCSDK is attached.
        if (getVprcsdk()!=null) {
            return getVprcsdk().getApp_id();
        }
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getAccess_token() {
        // ASRSDKAbstract.start rejects a null or empty result from this getter, so with a VPRCSDK
        // attached it is that object's token that must be set.
        if (getVprcsdk()!=null) {
            return getVprcsdk().getAccess_token();
        }
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

}
