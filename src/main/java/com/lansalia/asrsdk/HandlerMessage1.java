/*
 * Receives each websocket frame, as binary bytes or as text.
 */
package com.lansalia.asrsdk;

import java.nio.ByteBuffer;

public interface HandlerMessage1 {

    void onMessage(ByteBuffer byteBuffer);

    void onMessage(String message);

}
