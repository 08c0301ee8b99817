/*
 * Receives a start attempt's outcome: a message and any error.
 */
package com.lansalia.asrsdk;

/**
 * 启动回调
 */
public interface StartResponse {
    void Response(String s, Throwable e);
}
