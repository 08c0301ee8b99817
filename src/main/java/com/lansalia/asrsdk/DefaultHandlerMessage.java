/*
 * Turns binary websocket frames into speech-recognition results for the app's callback. onMessage
 * splits a frame into CRPV packets with chaifen and passes each packet to onebyte, which reads the
 * header and takes one of two paths. On the section path, JSON "section" entries become an
 * ASR_Result list for onSection. On the real-time path, text fragments are stitched into the
 * shared byte field save across calls and reported through onRealTime. Every callback is posted to
 * the main looper, so it runs on the Android main thread whatever thread delivers the frames.
 */
package com.lansalia.asrsdk;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultHandlerMessage implements HandlerMessage {
    /**
     * Receives every result; when it is null, the posted Runnables run but report nothing.
     */
    private DefaultHandlerMessageCallback handlerMessageCallback;
    /**
     * When true, every packet takes the real-time branch, so onSection is never called.
     */
    private boolean onlyRealTime=false;
    /**
     * UTF-8 bytes of the current real-time text, carried between onebyte calls and null between
     * sections; offsets in later packets index into it, so packets have to be fed in arrival
     * order.
     */
    private byte[] save;

    public DefaultHandlerMessage(DefaultHandlerMessageCallback handlerMessageCallback, boolean onlyRealTime) {
        this.handlerMessageCallback = handlerMessageCallback;
        this.onlyRealTime = onlyRealTime;
    }


    /**
     * Each callback below is posted here and runs later on the main thread, not on the thread that
     * called onMessage.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    @Override
    public void onMessage(ByteBuffer byteBuffer) {
        // array() returns the whole backing array, so the buffer is expected to be array-backed
        // and to hold just this frame from index 0.
        byte[] bytes = byteBuffer.array();
        List<byte[]> list = chaifen(bytes);
        for (int i = 0; i < list.size(); i++) {
            onebyte(list.get(i));
        }

    }

    /**
     * 拆分返回的原始数据 CRPV 可解析数据
     */
    static public List<byte[]> chaifen(byte[] data) {
        int length = data.length;
        List<byte[]> list = new ArrayList<>();
        // A packet is a 43-byte header plus a body. The body length is the little-endian int at
        // header bytes 22..25. Buffers shorter than 43 bytes yield an empty list.
        if (length >= 43) {
            // Non-magic bytes are skipped one at a time. Example: a 101-byte frame holding packets
            // with 5- and 10-byte bodies yields slices 0..47 (48 bytes) and 48..100 (53 bytes).
            for (int i = 0; i + 43 <= length; i++) {
                if (data[i] == 'C' && data[i + 1] == 'R' && data[i + 2] == 'P' && data[i + 3] == 'V') {
                    byte[] len = new byte[4];
                    System.arraycopy(data, i + 22, len, 0, 4);
                    int alllen = (len[0] & 0xff) | (len[1] & 0xff) << 8 | (len[2] & 0xff) << 16 | (len[3] & 0xff) << 24;
                    // A negative length or a body running past the end of the buffer stops the
                    // whole scan, so later packets in the same frame are not returned either.
                    if (alllen < 0 || alllen > length - i - 43) {
                        break;
                    }
                    alllen += 43;
                    byte[] ga = new byte[alllen + i - i];
                    System.arraycopy(data, i, ga, 0, ga.length);
                    list.add(ga);
                    // i moves to the packet's last byte, and the loop's i++ then lands on the
                    // first byte of the next packet.
                    i = i + alllen - 1;
                }
            }
        }
        return list;
    }

    /**
     * 解析单个 CRPV 包（43 字节头部 + 数据）
     */
    public void onebyte(byte[] data){
        byte[] offset_b = new byte[4];
        // Header ints are little-endian: offset is bytes 18..21, and number is bytes 22..25, the
        // same field chaifen used as the body length.
        System.arraycopy(data, 18, offset_b, 0, 4);
        int offset = (offset_b[0] & 0xff) | ((offset_b[1] & 0xff) << 8)
                | ((offset_b[2] & 0xff) << 16) | ((offset_b[3] & 0xff) << 24);

        byte[] number_b = new byte[4];
        System.arraycopy(data, 22, number_b, 0, 4);
        int number = (number_b[0] & 0xff) | ((number_b[1] & 0xff) << 8)
                | ((number_b[2] & 0xff) << 16) | ((number_b[3] & 0xff) << 24);
        byte isfinal = data[26];//是否最终结果


        byte endOfSection = data[27];//是否最后一段


        byte resultType = data[28];

        byte vprResultType = data[34];

        if (ASRConfig.sout) {
            System.out.println("offset:" + offset + " number:" + number
                    + " endOfSection:" + endOfSection);
        }

        // Everything after the 43-byte header; packets from chaifen always have at least that many
        // bytes.
        byte[] ga = new byte[data.length - 43];

        System.arraycopy(data, 43, ga, 0, ga.length);

        // Any type other than 0x0a goes here unless onlyRealTime is set; inside, only type 0x0 is
        // decoded, so other types produce no callback.
        if((resultType!=0x0a&&!onlyRealTime)){//section结果

            if (resultType == 0x0 ) {
                String str = null;
                try {
                    str = new String(ga,"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (ASRConfig.sout) {
                    System.out.println(str);
                }
                // A missing key in any entry throws, and because the catch sits outside the loop,
                // the whole packet's list is dropped, not just that entry.
                try {

                    JSONObject jsonObject = new JSONObject(str);
                    final List<ASR_Result> list = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray("section");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        final ASR_Result s = new ASR_Result();
                        s.setContent(object.getString("content"));
                        // An entry with empty content is skipped before it reaches the list.
                        if(object.getString("content")==null||object.getString("content").length()<1){
                            continue;
                        }
                        s.setEndofsection(endOfSection==0x01);
                        s.setType(ASR_Result.RESULT_SECTION);
                        s.setStart_time(object.getDouble("start_time"));
                        s.setEnd_time(object.getDouble("stop_time"));


                        // getString gives the text "null" for a JSON null, so that text is read as
                        // no speaker match; otherwise the nested object fills a VprInfoBean.
                        String userinfoStr=object.getString("user_info");
                        if(userinfoStr!=null&&userinfoStr.length()>=1&&!userinfoStr.equals("null")){//验证人信息

                            JSONObject o1=object.getJSONObject("user_info");

                            ASR_Result.VprInfoBean vprInfoBean=new ASR_Result.VprInfoBean();
                            vprInfoBean.setClient_name(o1.getString("client_name"));
                            vprInfoBean.setClientid(o1.getString("clientid"));
                            vprInfoBean.setCreate_time(o1.getString("create_time"));
                            vprInfoBean.setThreshold(o1.getDouble("threshold"));
                            vprInfoBean.setValue(o1.getDouble("value"));

                            s.setVpr_info(vprInfoBean);

                        }

                        list.add(s);
                    }


                    // onSection fires only when at least one entry survived.
                    if (list.size() > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (handlerMessageCallback != null) {
                                    handlerMessageCallback.onSection(list);
                                }
                            }
                        });

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

        }else{//伪实时结果

            if (number > 0) {

                // offset is where the new body starts in the saved text. Example: save holds
                // "hello wor" (9 bytes), offset 6 and body "world" give "hello " + "world" =
                // "hello world". An offset of 0, or one equal to or past save's length, replaces
                // save with the body.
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
                // An empty body clears the text, and nothing is posted for this packet.
                save = null;
            }

            if (save != null) {// 回复信息
                final byte[] b = save;
                String str = null;
                try {
                    str = new String(Arrays.copyOf(b, b.length),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (ASRConfig.sout) {
                    System.out.println("asr str  " + str);
                }
                // The result is built before posting, so the Runnable reports this packet's text
                // even if save changes before it runs.
                final ASR_Result s = new ASR_Result();
                s.setEndofsection(endOfSection==0x01);
                s.setType(ASR_Result.RESULT_REALTIME);
                s.setIsfinal(isfinal == 0x01);
                s.setContent(str);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (handlerMessageCallback != null) {
                            handlerMessageCallback.onRealTime(s);
                        }
                    }
                });

            }

        }





        // After either branch, the end of a section resets the text, so the next section's first
        // fragment starts fresh.
        if (endOfSection == 1) {
            save = null;
        }

    }

    /**
     * Text frames produce no callback in this handler.
     */
    @Override
    public void onMessage(String message) {

    }
}
