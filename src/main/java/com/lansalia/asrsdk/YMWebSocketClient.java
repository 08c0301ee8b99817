/*
 * Abstract base that only passes the server URI and protocol draft up to WebSocketClient and adds
 * no state or behaviour of its own, so all connection handling lives in the subclasses.
 */
package com.lansalia.asrsdk;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;

/**
 * The websocket client both ASRSDKAbstract classes subclass. Each subclass supplies onOpen,
 * onMessage, onClose and onError; binary frames reach onMessage(ByteBuffer), which is a no-op here.
 */
public abstract class YMWebSocketClient extends WebSocketClient {

    public YMWebSocketClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }
}
