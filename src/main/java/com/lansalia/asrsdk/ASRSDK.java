/*
 * Eagerly built singleton of ASRSDKAbstract that connects to "/api/app/asr/streaming" and reports
 * onlyRealTime as true.
 */
package com.lansalia.asrsdk;

public class ASRSDK extends ASRSDKAbstract {
    protected ASRSDK() {
    }

    private static final ASRSDK ourInstance = new ASRSDK();

    public static ASRSDKInterface getInstance() {
        return ourInstance;
    }

    @Override
    public String getPathU() {
        return "/api/app/asr/streaming";
    }

    @Override
    public boolean onlyRealTime() {
        return true;
    }
}
