/*
 * Real-time-only decoder that reports text to an ASRSDKInterface.Listener through an internal
 * string format. Binary frames are split with DefaultHandlerMessage.chaifen. onebyte stitches each
 * body into save by offset and then posts "flag|text" to crr on the main thread. crr parses that
 * string back into text and a final flag for the listener. The packet type byte is not read, so
 * every packet is treated as real-time text.
 */
package com.lansalia.asrsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lansalia.vprcjavasdk.Response;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * 新项目请使用新版 DefaultHandlerMessage 默认解析实现
 */
@Deprecated
public class DefaultHandlerMessage_JR  implements HandlerMessage {

    private byte[] save;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Response crr;

    public DefaultHandlerMessage_JR(ASRSDKInterface.Listener listener) {
        this.crr = new Response() {
        @Override
        public void response(String s, Throwable e) {
            // Expects "<one-char flag>|<text>"; strings of length 0 or 1, or without '|' at index
            // 1, are ignored. Example: "1|hello" passes "hello" with final true, and "0|hel"
            // passes final false.
            if(s==null||s.length()<=1){
                return;
            }
            int index=  s.indexOf("|");
            if(!"|".equals(String.valueOf(s.charAt(1)))){
                return;
            }

            if(e!=null){
                Log.e("asr",e.getMessage()+"");
            }
            if(listener!=null)
            listener.accept(s.substring(2),"1".equals(s.substring(0,1)),e);

        }
    };
    }

    @Override
    public void onMessage(ByteBuffer byteBuffer) {
        byte[] bytes = byteBuffer.array();
        List<byte[]> list = DefaultHandlerMessage.chaifen(bytes);
        for (int i = 0; i < list.size(); i++) {
            onebyte(list.get(i));
        }
    }

    @Override
    public void onMessage(String message) {

    }

    void onebyte(byte[] mid){
        byte[] offset_b = new byte[4];
        System.arraycopy(mid, 18, offset_b, 0, 4);
        int offset = (offset_b[0] & 0xff) | ((offset_b[1] & 0xff) << 8)
                | ((offset_b[2] & 0xff) << 16) | ((offset_b[3] & 0xff) << 24);

        byte[] number_b = new byte[4];
        System.arraycopy(mid, 22, number_b, 0, 4);
        int number = (number_b[0] & 0xff) | ((number_b[1] & 0xff) << 8)
                | ((number_b[2] & 0xff) << 16) | ((number_b[3] & 0xff) << 24);
        // isfinal is concatenated as a number, so only values 0 to 9 give the one-character flag
        // crr accepts; 10 gives "10|…", which is ignored.
        byte isfinal = mid[26];

        System.out.println("offset:" + offset + " number:" + number
                + " isfinal:" + isfinal);

        byte[] ga = new byte[mid.length - 43];

        System.arraycopy(mid, 43, ga, 0, ga.length);

        if (number > 0) {

            if (save != null && offset > 0
                    && offset < save.length) {// 长度大于，覆盖
                byte[] bs = new byte[offset];
                System.arraycopy(save, 0, bs, 0, bs.length);
                save = new byte[bs.length + ga.length];
                System.arraycopy(bs, 0, save, 0, bs.length);
                System.arraycopy(ga, 0, save, bs.length, ga.length);

            } else {
                save = ga;
            }

        } else {
            save = null;
        }

        if (save != null&&crr!=null) {// 回复信息
            final byte[]  b = save;
            // Decoded with the platform default charset.
            final   String str = new String(Arrays.copyOf(b, b.length));

            Log.e("asr str",str+"");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    crr.response(isfinal+"|"+str,null);
                }
            });

            // Cleared after posting; the Runnable already holds str, so the final text is still
            // delivered.
            if (isfinal == 1) {
                save = null;
            }
        }
    }
}
