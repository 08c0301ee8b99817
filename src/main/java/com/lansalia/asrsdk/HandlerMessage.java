package com.lansalia.asrsdk;

import java.nio.ByteBuffer;

/**
 * Receives websocket frames: text through onMessage(String), binary through onMessage(ByteBuffer).
 */
public interface HandlerMessage {
    /**
     * json 数据解析
     * @param s
     */
    void onMessage(String s);

    /**
     * websocket byte数据解析 由多个 CRPV 体组成
     * @param byteBuffer
     */
    void onMessage(ByteBuffer byteBuffer);

}
