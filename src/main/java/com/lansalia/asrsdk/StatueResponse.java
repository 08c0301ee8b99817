/*
 * Connection state callbacks: opened, error, closed with code, and recovering.
 */
package com.lansalia.asrsdk;

public interface StatueResponse {
    void  onOpened();
    void  onError(Exception ex);
    void  onClose(int code, String reason, boolean remote);
    void onRecovering();
}
