/*
 * The same contract and state codes as ASRSDKInterface, but with HandlerMessage1 as the result
 * handler. ASRSDKAbstract1 implements it over a WebSocket.
 */
package com.lansalia.asrsdk;

public interface ASRSDKInterface1 {
    public static final int STATE_UNINIT=0;
    //ready to connect
    public static final int STATE_INITING=1;
    /**
     * In ASRSDKAbstract1, set once connect() is called and kept until the server's first reply.
     */
    public static final int STATE_READY=2;
    //running normal
    public static final int STATE_NORMAL=3;
    //recovering and no send
    public static final int STATE_RESTARTING=4;
    /**
     * In ASRSDKAbstract1, set by release and when the current socket closes.
     */
    public static final int STATE_FINISH=5;
    /**
     * In ASRSDKAbstract1, set when the link breaks while restart is off.
     */
    public static final int STATE_ERROR=6;
    public static final String MODEL_ASR_NUMBER="model_asr_number";
    public static final String MODEL_ASR_POWER="model_asr_power";

    /*
    * 启动并开启前置取流
    * Start running and start reading data.(It will start and add listener as soon as possible)
    */
    public void start(ASRConfig config, StartResponse m);
    /**
     * ASRSDKAbstract1 does not define this, so each concrete subclass must.
     */
    public boolean onlyRealTime();
    public void setHandleMessageCallback(com.lansalia.asrsdk.HandlerMessage1 handleMessage);
    /*
    * 在请求处理后发送
    * Give the valid data after processes
    */
    public void send(byte[] buffer);
    /**
     * In ASRSDKAbstract1, async sends and the async final frame share one sender thread, so they
     * go out in call order.
     */
    public void sendAsync(final byte[] buffer);
    public void sendfinal();
    public void sendfinalAsync();
    /*
    * 设置状态反馈回调
    * you can let sdk to tell you what while happened
    */
    public void setStatueResponse(StatueResponse m);
    public int getStatue();
    public void release();


    @Deprecated
    public interface Listener{
        public void accept(String result, boolean isFinal, Throwable throwable);
    }
}
