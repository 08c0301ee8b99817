/*
 * Eagerly built singleton of ASRSDKAbstract1, returned as ASRSDKInterface1, with the same
 * streaming path and onlyRealTime true.
 */
package com.lansalia.asrsdk;

public class ASRSDK1 extends ASRSDKAbstract1 {
    protected ASRSDK1() {
    }

    private static final ASRSDK1 ourInstance = new ASRSDK1();

    public static ASRSDKInterface1 getInstance() {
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
