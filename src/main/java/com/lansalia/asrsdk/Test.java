/*
 * Runs a sample session. It logs in through VPRCSDKImpl and installs no-op status and result
 * callbacks on the ASRSDK singleton. It then starts recognition, streams zero-filled buffers and
 * releases the SDK. The result handler is a DefaultHandlerMessage whose onlyRealTime flag comes
 * from the SDK itself.
 */
package com.lansalia.asrsdk;

import com.lansalia.vprcjavasdk.VPRCSDKImpl;

import java.util.List;

public class Test {

    public static void main(String[] s) {

        VPRCSDKImpl.getInstance().VPRCSdkLogin("", 0, "", "",null);
        final ASRSDKInterface asrsdk = ASRSDK.getInstance();
        asrsdk.setStatueResponse(new StatueResponse() {
            @Override
            public void onOpened() {
            }
            @Override
            public void onError(Exception ex) {
            }
            @Override
            public void onClose(int code, String reason, boolean remote) {
            }
            @Override
            public void onRecovering() {
            }
        });
        asrsdk.setHandleMessageCallback(new DefaultHandlerMessage(new DefaultHandlerMessageCallback() {
            @Override
            public void onRealTime(ASR_Result asr_result) {

            }

            @Override
            public void onSection(List<ASR_Result> asr_results) {

            }
        },asrsdk.onlyRealTime()));

        asrsdk.start(new ASRConfig(VPRCSDKImpl.getInstance(), "model_asr_number", 16000), new StartResponse() {
            @Override
            public void Response(String s, Throwable e) {
            if (e == null) {

                // On success, prints whether the SDK reports STATE_NORMAL.
                System.out.println("打开成功,当前状态" + (asrsdk.getStatue() == ASRSDKInterface.STATE_NORMAL));
            } else {
                System.out.println("websocket 打开失败" + e.getMessage());

            }
        }
    });

        // Sends 100 zero-filled 1600-byte buffers 50 ms apart, about five seconds in total.
        for (int i = 0; i < 100; i++) {
        byte[] bs = new byte[1600];
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        asrsdk.send(bs);
    }

        // Called right after the last send, without waiting for any remaining results.
        asrsdk.release();
}

}
