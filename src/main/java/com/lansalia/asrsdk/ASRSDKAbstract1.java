/*
 * Runs a streaming speech-recognition session over a WebSocket. start opens the socket on a new
 * thread and sends a JSON settings message on open; the first server reply carrying sampleRate
 * moves state to STATE_NORMAL. Audio goes out as binary frames, each prefixed by the 32-byte
 * header from head, and a header-only frame with the final flag ends the stream. A repeating timer
 * sends a heartbeat. When the current socket closes or errors, recoverSocket either reports the
 * failure or, with config.isRestart, tears down and restarts later. Callbacks are posted to the
 * main looper, and static helpers render results into a text view.
 */
package com.lansalia.asrsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.ScrollView;

import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.widget.CTextView;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ASRSDKAbstract1 implements ASRSDKInterface1 {

    /**
     * True until the current socket's first text message is handled. It is reset before each fresh
     * connection so that the settings reply is checked again.
     */
    private boolean fristmessagefromsever = true;
    /**
     * Lets only one recovery run at a time. It is set under the object lock in recoverSocket and
     * cleared only when the restarted start reports back.
     */
    private boolean isrecover = false;
    // The async sends run one at a time in call order, so audio and the final frame keep their order.
    private final ExecutorService sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private StatueResponse statueResponse;
    private HandlerMessage1 handlerMessage;
    /**
     * The live socket. Callbacks compare themselves against it to tell whether their socket has
     * been replaced or released.
     */
    private YMWebSocketClient mSocketClient;
    /**
     * Holds one of the STATE_ constants. The send methods transmit only in STATE_NORMAL.
     */
    private int state;
    /**
     * Non-null from start until destroy. start uses it, with isRestart, to decide between
     * recovering an existing session and opening a new one.
     */
    private Thread mystartthread;
    /**
     * A Timer that also counts failed heartbeat sends, so that the heartbeat can cancel itself
     * after five.
     */
    public static class MTimer extends Timer{
        int count=0;
    }

    private MTimer timer;
    private String pathU;

    ASRSDKAbstract1() {}

    public static String getWebUrl(String h) {

        if (h.contains("https://"))
            return h.replaceAll("https://", "wss://");
        else if (h.contains("http://"))
            return h.replaceAll("http://", "ws://");
        else return "ws://" + h;

    }

    private ASRConfig config;
    /**
     * When true, recovery never restarts. It is set to !config.isRestart on each start and forced
     * to true by release.
     */
    private boolean closeable;
    /**
     * The caller's callback from the last start that was not a recovery. The callback that
     * recovery passes in forwards to it.
     */
    private StartResponse startResponse;

    /**
     * Every user callback is posted here, so it runs on the main thread rather than on a socket or
     * timer thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void start(final ASRConfig config, final StartResponse response) {
        isrecover=false;
        start(config, response, false);
    }

    /**
     * Requires a non-empty access token; without one, only an error is posted to response. When
     * isrecover is true, the saved startResponse is left as it is, so the caller still hears the
     * outcome of a restart through the wrapper that recoverSocket passes in.
     */
    public void start(final ASRConfig config, final StartResponse response,boolean isrecover) {
        if(!isrecover){
            this.startResponse = response;
        }
        if ((config.getAccess_token() != null && config.getAccess_token().length() != 0) ) {
            this.config = config;
            state = STATE_INITING;
            closeable = !config.isRestart;
            // With restart enabled an open socket is rebuilt through recovery; otherwise it is
            // closed and a new one is opened here.
            if (mystartthread != null && config.isRestart) {
                recoverSocket();
                return;
            }
            // Drops any earlier socket and timer first, so that their late callbacks no longer
            // count as the current socket.
            destroy();
            fristmessagefromsever = true;
            // The client is built and connect() is called off the calling thread. state becomes
            // STATE_READY once connect() returns, and only the server's first reply raises it to
            // STATE_NORMAL.
            mystartthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mSocketClient = new YMWebSocketClient(new URI("ws://asr.aicloud.voiceaitech.com:48888/transcribe"), new Draft_6455()) {
                            @Override
                            public void onOpen(ServerHandshake handshakedata) {
                                // The settings must go out as soon as the handshake completes,
                                // because the session cannot be used until the server answers
                                // them.
                                Log.e("asr","start");
                                startsend(response);
                            }

                            @Override
                            public void onMessage(String str) {
                                Log.e("asr ori str ",str);
                                // The first message goes to the handler below, and only when it is a result.
                                if (handlerMessage != null && !fristmessagefromsever) {
                                    handlerMessage.onMessage(str);
                                }

                                // The first reply is handled in one of three ways: with a
                                // sampleRate field it confirms the settings and opens the session;
                                // with an isFinal field it is already a result and goes to the
                                // handler; anything else is dropped.
                                if (fristmessagefromsever) {
                                    fristmessagefromsever = false;
                                    try {
                                        if (!new JSONObject(str).isNull("sampleRate")) {
                                            state = STATE_NORMAL;
                                            // These are posted in order on the same looper. The
                                            // start callback first gets an empty message and a
                                            // null error, then status listeners get onOpened.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (response != null)
                                                        response.Response("", null);
                                                }
                                            });
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (statueResponse != null) {
                                                        statueResponse.onOpened();
                                                    }
                                                }
                                            });
                                        } else if (!new JSONObject(str).isNull("isFinal")) {

                                            if (handlerMessage != null) {
                                                handlerMessage.onMessage(str);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        final MThrowable mThrowable = MThrowable.create(e);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (response != null)
                                                    response.Response(mThrowable.getMessage(), mThrowable);
                                            }
                                        });

                                    }
                                }
                                // Every text message ensures that a heartbeat timer exists.
                                // startXT(false) does nothing when one is already running.
                                startXT(false);
                            }

                            @Override
                            public void run() {
                                try {
                                    super.run();
                                } catch (Exception e) {
                                    recoverSocket();
                                    Log.e("socketinit_error","unknow error");
                                }
                            }

                            @Override
                            public void onClose(final int code, final String reason, final boolean remote) {
                                Log.e("socketinit_close", "reason:" + reason);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (statueResponse != null) {
                                            statueResponse.onClose(code, reason, remote);
                                        }
                                    }
                                });
                                // A socket that release, recovery or a new start has let go ends here.
                                if (mSocketClient != this) {
                                    return;
                                }
                                state = STATE_FINISH;
                                recoverSocket();
                            }

                            @Override
                            public void onMessage(ByteBuffer bytes) {
                                super.onMessage(bytes);
                                if (handlerMessage != null) {
                                    handlerMessage.onMessage(bytes);
                                }
                            }

                            @Override
                            public void onError(final Exception ex) {
                                Log.e("socketinit", ex.toString()+state);
                                if(state==STATE_READY){
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (response != null) {
                                                response.Response(ex.getMessage(), ex);
                                            }
                                        }
                                    });
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (statueResponse != null) {
                                            statueResponse.onError(ex);
                                        }
                                    }
                                });
                                // An error from a socket that has already been replaced leaves the
                                // new session alone.
                                if (mSocketClient == this) {
                                    recoverSocket();
                                }
                            }
                        };
                        mSocketClient.connect();
                        state = STATE_READY;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (response != null)
                                    response.Response(e.getMessage(), e);
                            }
                        });
                    }
                }
            });
            mystartthread.start();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (response != null)
                        response.Response("appid or access_token is null", new NullPointerException("appid or access_token is null"));
                }
            });
        }
    }

    @Override
    public void setHandleMessageCallback(HandlerMessage1 handlerMessage) {
        this.handlerMessage = handlerMessage;
    }

    @Override
    public void send(byte[] buffer) {
        clearXT();
        if (!isAvailable()) {
            return;
        }
        // The frame is the header followed by the audio. For example, 3200 bytes of audio give a
        // 3232-byte frame whose size field holds 3216.
        byte[] send = new byte[buffer.length + 32];
        System.arraycopy(head(false, buffer.length), 0, send, 0, 32);
        System.arraycopy(buffer, 0, send, 32, buffer.length);
        try{
            mSocketClient.send(send);
        }catch (Exception e){
            // A failed send is handled like a broken connection.
            recoverSocket();
        }
    }

    /**
     * The frame is copied on the calling thread, so the caller may reuse its buffer once this
     * returns; the send itself runs on the sender thread. Unlike send, it keeps the heartbeat:
     * startXT runs both now and after the send.
     */
    public void sendAsync(final byte[] buffer) {
        if (!isAvailable()) {
            return;
        }
        final byte[] re = new byte[buffer.length + 32];
        System.arraycopy(head(false, buffer.length), 0, re, 0, 32);
        System.arraycopy(buffer, 0, re, 32, buffer.length);

        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocketClient.send(re);
                }catch (Exception e){
                    recoverSocket();
                }
                startXT(false);
            }
        });
        startXT(false);
    }

    @Override
    public void sendfinal() {
        if (!isAvailable()) {
            return;
        }
        System.out.println("isfinal:1");
        try{
            mSocketClient.send(head(true, 0));
        }catch (Exception e){
            recoverSocket();
        }
        startXT(false);
    }

    @Override
    public void sendfinalAsync() {
        if (!isAvailable()) {
            return;
        }
        System.out.println("isfinal:1");
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    mSocketClient.send(head(true, 0));
                }catch (Exception e){
                    recoverSocket();
                }
                startXT(false);
            }
        });
    }

    public void setStatueResponse(com.lansalia.asrsdk.StatueResponse statueResponse) {
        this.statueResponse = statueResponse;
    }

    public int getStatue() {
        return state;
    }

    /**
     * Falls back to a default path whenever setU has not been called or was given null.
     */
    public String getPathU() {
        if (pathU == null) {
            pathU = "/api/app/asr/streaming";
        }
        return pathU;
    }

    public void setU(String u) {
        this.pathU = u;
    }

    /**
     * Ends the session for good: closeable stops recoverSocket from restarting.
     */
    public void release() {
        closeable = true;
        // The close that follows reports onClose but does not reach recoverSocket.
        state = STATE_FINISH;
        destroy();
    }

    /**
     * Clears mystartthread too, so the next start opens a new connection instead of recovering.
     * Errors from close are only printed.
     */
    private void destroy() {
        clearXT();
        YMWebSocketClient client = mSocketClient;
        // Cleared before the close, so the closing socket's callbacks see it is no longer current.
        mSocketClient = null;
        if (client != null) {
            try {
                client.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        mystartthread = null;

    }

    /**
     * The settings message with sampleRate 16000 and recognition options. It is the first text the
     * server gets on a new socket, and its reply is the first message checked in onMessage. A send
     * failure goes to the start callback and leaves state unchanged.
     */
    private void startsend(final StartResponse response) {

        JSONObject DataDate = new JSONObject();
        try {
            DataDate.put("sampleRate", 16000);
            DataDate.put("addPunctuation", true);
            DataDate.put("needTimeinfo", false);
            DataDate.put("convertNumbers", true);

            DataDate.put("pauseTime", 200);
            DataDate.put("liveRecordingScene", true);

            DataDate.put("modelName","susie-lvcsr4-general-cn-16k");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            mSocketClient.send(DataDate.toString());
        } catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (response != null)
                        response.Response(e.getMessage(), e);
                }
            });
        }
    }

    /**
     * With restart off, this sets STATE_ERROR, posts onClose with code -999 and tears down. With
     * restart on and closeable false, it waits 100 ms and lets only the first caller through the
     * lock. It then sets STATE_RESTARTING, posts onRecovering, destroys the socket and, after 5 s
     * more, calls start with isrecover true. Because destroy has cleared mystartthread, that start
     * opens a new socket rather than recursing into recovery.
     */
    public void recoverSocket() {
        if (!config.isRestart) {
            state = STATE_ERROR;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (statueResponse != null) {
                        statueResponse.onClose(-999, "通道意外断开", true);
                    }
                }
            });
            destroy();
            return;
        }
        if (closeable)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // One breakdown can call this several times, for example from onError and then
                // from onClose; the flag lets only the first through.
                synchronized (ASRSDKAbstract1.this) {
                    if (isrecover) return;
                    isrecover = true;
                }
                state = STATE_RESTARTING;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (statueResponse != null) {
                            statueResponse.onRecovering();
                        }
                    }
                });

                destroy();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            start(config, new StartResponse() {
                                @Override
                                public void Response(String s, Throwable throwable) {
                                    isrecover = false;
                                    if (startResponse != null)
                                        startResponse.Response(s, throwable);
                                }
                            }, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        }).start();
    }

    /**
     * Schedules a heartbeat every 3 s, the first after 3 s, unless a timer already runs and
     * needredo is false; needredo true replaces a running timer. After five failed heartbeat sends
     * the timer cancels itself and clears the field, so the next startXT creates a new one.
     */
    private synchronized void startXT(boolean needredo) {
        if (!needredo && timer != null) {
            return;
        }
        if (timer != null)
            timer.cancel();
        timer = new MTimer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.e("wwww","心跳");
                    mSocketClient.send("VPRC".getBytes());
                } catch (Exception e) {
                    if(timer!=null){
                        timer.count++;
                        if(timer.count==5){
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            }
        }, 3000, 3000);
    }

    private synchronized void clearXT() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * True only in STATE_NORMAL, which the server's first sampleRate reply sets.
     */
    public boolean isAvailable() {
        return state == ASRSDKInterface1.STATE_NORMAL;
    }


    /**
     * Builds a fresh 32-byte header on each call. b sets byte 11, and bytes 12 to 15 hold i + 16
     * in little-endian order. For example, i = 300 gives a size of 316 = 0x013C, so those bytes
     * are 0x3C, 0x01, 0, 0.
     */
    public static byte[] head(boolean b, int i) {
        byte[] system_head = {
                //4byte magic code
                0x43, 0x52, 0x50, 0x56,
                //4byte stream_index
                0x01, 0, 0, 0,
                //2byte version
                0x01, 0x00,
                //2byte isFinal
                0x01, 0x00,
                //4byte size
                0, 0, 0, 0,
                //data head: 4byte magic code
                0x43, 0x52, 0x50, 0x56,
                //4byte stream_index
                0x10, 0, 0, 0,
                //isFinal flag at index 24, rest zero
                0, 0, 0, 0,
                0, 0, 0, 0
        };
        byte isf = b ? (byte) 1 : (byte) 0;
        system_head[11] = isf;
        int systemsize = i + 16;
        system_head[12] = (byte) (systemsize & 0xff);
        system_head[13] = (byte) (systemsize >> 8 & 0xff);
        system_head[14] = (byte) (systemsize >> 16 & 0xff);
        system_head[15] = (byte) (systemsize >> 24 & 0xff);

        system_head[24] = isf;
        return system_head;
    }




    /**
     * A final result appends its first alternative and a newline to the confirmed text, then saves
     * the whole view text as the new confirmed text. An interim result redraws the confirmed text
     * followed by the interim text, with its changed part in green. Results without alternatives
     * only scroll. The view always ends scrolled to the bottom.
     */
    public static void dealTextView(CTextView view, ScrollView room_paragrap_scrill, ASR_Result1 asr_result) {

        if (asr_result.getAlternatives_() != null) {
            if (asr_result.getFinal_()) {
                view.setText(paragraphFlag + asr_result.getAlternatives_().get(0).getTranscript_() + "\n");
                paragraphFlag = view.getText().toString();
                paragraphFlag1 = "";
            } else {
                // The longest common substring of the previous and current interim text. For
                // previous "abcd" and current "abcdef", temp is "abcd"; 4 < 6, so "abcd" is
                // appended plain and "ef" goes green.
                String temp = Maxsubstring(paragraphFlag1, asr_result.getAlternatives_().get(0).getTranscript_());
                String Colorfont = "<font color= \"#00ff00\">";
                String endfont = "</font>";
                if (temp.length() < asr_result.getAlternatives_().get(0).getTranscript_().length()) {
                    view.setText(paragraphFlag);
                    if (temp.length() > 2) {
                        view.append(temp);
                    } else {
                        // A common part this short is not kept, so the whole text is highlighted.
                        temp = "";
                    }
                    view.append(Html.fromHtml(Colorfont + asr_result.getAlternatives_().get(0).getTranscript_().substring(temp.length(), asr_result.getAlternatives_().get(0).getTranscript_().length()) + endfont));
                } else {
                    view.setText(paragraphFlag);
                    view.append(Html.fromHtml(Colorfont + asr_result.getAlternatives_().get(0).getTranscript_() + endfont));
                }

                // Kept for comparison with the next interim result.
                paragraphFlag1 = asr_result.getAlternatives_().get(0).getTranscript_();
            }
        }
        room_paragrap_scrill.fullScroll(ScrollView.FOCUS_DOWN);
    }

    /**
     * Shared by every caller and every view. paragraphFlag holds the confirmed text and
     * paragraphFlag1 the last interim transcript.
     */
    private static String paragraphFlag = "", paragraphFlag1 = "";

    /**
     * Returns the longest substring of src found in str, trying lengths from longest down and,
     * within a length, leftmost first. src is the shorter string, or str1 when both are the same
     * length. For example, ("xabc", "abcy") tries "xabc", then "xab", then "abc", which matches.
     * An empty src, or no common character, gives "".
     */
    public static String Maxsubstring(String str1, String str2) {
        String str = str1.length() > str2.length() ? str1 : str2;
        String src = str.equals(str1) ? str2 : str1;
        for (int i = 0; i < src.length(); i++) {
            for (int j = src.length() - i, k = 0; j != src.length() + 1; j++, k++) {
                String temp = src.substring(k, j);
                if (str.contains(temp)) {
                    return temp;
                }
            }
        }
        return "";
    }

    /**
     * Resets both paragraph strings, so the next result starts a fresh display.
     */
    public static void clear() {
        paragraphFlag = "";
        paragraphFlag1 = "";
    }
}
