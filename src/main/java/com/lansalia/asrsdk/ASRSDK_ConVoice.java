/*
 * A single shared instance of ASRSDKAbstract, reached through getInstance, that reports the
 * minivoice path and is not real-time only.
 */
package com.lansalia.asrsdk;

public class ASRSDK_ConVoice extends ASRSDKAbstract{
    private static final ASRSDKInterface ourInstance = new ASRSDK_ConVoice();
    public static ASRSDKInterface getInstance() {
        return ourInstance;
    }
    protected ASRSDK_ConVoice() {
        super();
    }
    @Override
    public String getPathU() {
        return "/api/app/asr/minivoice";
    }

    @Override
    public boolean onlyRealTime() {
        return false;
    }
}
