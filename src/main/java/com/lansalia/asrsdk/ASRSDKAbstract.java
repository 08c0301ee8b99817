/*
 * Runs one WebSocket recognition session. start opens the socket on its own thread, onOpen sends a
 * JSON start frame, and the server's first text reply decides whether the session reaches
 * STATE_NORMAL. Only in that state do the send methods work: they wrap audio in a 32-byte header,
 * and a 3-second heartbeat timer keeps the link alive. Socket failures go through recoverSocket,
 * which either ends the session or rebuilds it after 5 seconds via start(..., true). Every user
 * callback is posted to the main looper. The socket threads, the sender queue and the timer all
 * share state, mSocketClient, timer and isrecover.
 */
package com.lansalia.asrsdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.lansalia.vprcjavasdk.MThrowable;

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

public abstract class ASRSDKAbstract implements ASRSDKInterface {
    /**
     * Goes from STATE_INITING to STATE_READY once connect() returns, then to STATE_NORMAL after a
     * first reply flagged true. It becomes STATE_RESTARTING, STATE_ERROR or STATE_FINISH on
     * recovery, failure or release.
     */
    private int state;
    /**
     * Non-null only while a heartbeat is scheduled; startXT and clearXT use null to mean no
     * heartbeat.
     */
    private MTimer timer;
    /**
     * Only the first text message after each start is parsed as the server's answer to the start
     * frame; start resets this flag before opening a socket.
     */
    private boolean fristmessagefromsever = true;

    private  StatueResponse statueResponse;
    private YMWebSocketClient mSocketClient;
    private Thread mystartthread;
    /**
     * Set to !isRestart by start and to true by release; when true and restart is enabled,
     * recoverSocket returns without reconnecting.
     */
    private boolean closeable;
    private ASRConfig config;
    private HandlerMessage handlerMessage;
    private String pathU;

    /**
     * Stops overlapping recoveries. recoverSocket sets it under the object lock, and only the
     * response of the restarted start clears it, so recovery requests are ignored in between.
     */
    private boolean isrecover=false;
    // The async sends run one at a time in call order, so audio and the final frame keep their order.
    private final ExecutorService sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    ASRSDKAbstract() {
    }
    /**
     * Callbacks go through this main-looper handler, so StartResponse and StatueResponse run on
     * the UI thread rather than on socket or sender threads.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The caller's own response, kept across recoveries so that a rebuilt session still reports to
     * it.
     */
    private StartResponse startResponse;

    public static String getWebUrl(String baseurl) {
        if (baseurl.contains("https://")) {
            return baseurl.replaceAll("https://","wss://");
        }else if (baseurl.contains("http://")) {
            return baseurl.replaceAll("http://","ws://");
        }
        return "ws://"+baseurl;
    }

    /**
     * @param config   参考{@link ASRConfig}
     * @param response response
     */
    @Override
    public void start(final ASRConfig config, final StartResponse response) {
        // A fresh start clears the recovery flag so that an earlier recovery cannot block later
        // ones.
        isrecover=false;
        start(config,response,false);
    }

    /**
     * @param config    参考{@link ASRConfig}
     * @param response  response
     * @param isRecover 是否是恢复
     */
    public void start(final ASRConfig config, final StartResponse response, boolean isRecover) {
        // During recovery the response is the internal wrapper, so the caller's stored response is
        // kept.
        if (!isRecover) {
            startResponse = response;
        }
        // The check uses the getter, so a VPRCSDK token counts. On failure, config, state and any
        // existing socket are left as they were.
        if (config.getAccess_token() == null || config.getAccess_token().length() == 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        response.Response("appid or access_token is null", new NullPointerException("appid or access_token is null"));
                    }
                }
            });
            return;
        }
        this.config = config;
        state = STATE_INITING;
        // With restart off, closeable is true; recoverSocket still checks isRestart first and ends
        // the session.
        closeable = !config.isRestart;
        // An existing start thread means a socket was already set up. With restart enabled it is
        // rebuilt through recovery; otherwise it is closed and a new one is opened here.
        if (mystartthread != null && config.isRestart) {
            recoverSocket();
            return;
        }
        // Closes any previous socket and clears mystartthread before the new thread is created, so
        // an old socket's callbacks see that it is no longer current.
        destroy();
        fristmessagefromsever = true;
        mystartthread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    String url = getWebUrl(config.getBaseurl() + getPathU());
                    mSocketClient = new YMWebSocketClient(new URI(url), new Draft_6455()) {
                        @Override
                        public void onOpen(ServerHandshake serverHandshake) {
                            // The socket is open but not yet usable; isAvailable stays false until
                            // the server answers the start frame sent here.
                            Log.e("asr", "start");
                            startsend(response);
                        }

                        @Override
                        public void onMessage(String s) {
                            Log.e("asr ori str ", s);
                            // Every text message is passed to handlerMessage on the socket thread,
                            // unposted, before any parsing.
                            if (handlerMessage != null) {
                                handlerMessage.onMessage(s);
                            }
                            if (fristmessagefromsever) {
                                fristmessagefromsever = false;
                                try {
                                    JSONObject jsonObject = new JSONObject(s);
                                    // getBoolean throws JSONException when "flag" is missing or
                                    // not a boolean; the catch below reports that as a start
                                    // failure. On true, the response and then onOpened are posted
                                    // in that order.
                                    if (jsonObject.getBoolean("flag")) {
                                        state = STATE_NORMAL;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (response != null) {
                                                    response.Response("", null);
                                                }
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
                                    } else {

                                        // On a false flag the state stays STATE_READY, so sends
                                        // are ignored. If the "error" object is missing, the
                                        // JSONException is caught below.
                                        final MThrowable throwable = MThrowable.create(new JSONObject(s).getJSONObject("error"));
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (response != null) {
                                                    response.Response(throwable.getMessage(), throwable);
                                                }
                                            }
                                        });
                                    }
                                } catch (final JSONException e) {
                                    final MThrowable throwable = MThrowable.create(e);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (response != null) {
                                                response.Response(throwable.getMessage(), throwable);
                                            }
                                        }
                                    });
                                }
                            }
                            // Runs for every text message; with a heartbeat already scheduled it
                            // does nothing, so this only restarts a heartbeat that was cleared or
                            // gave up.
                            startXT(false);
                        }

                        @Override
                        public void run() {
                            // An exception escaping the socket's run loop is treated as a lost
                            // connection.
                            try {
                                super.run();
                            } catch (Exception e) {
                                recoverSocket();
                                Log.e("socketinit_error", "unknow error");
                            }
                        }

                        @Override
                        public void onClose(final int code, final String reason, final boolean remote) {
                            Log.e("socketinit_close", "reason:" + reason);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (statueResponse!=null) {
                                        statueResponse.onClose(code,reason,remote);
                                    }
                                }
                            });
                            // A socket that release, recovery or a new start has let go ends here.
                            if (mSocketClient != this) {
                                return;
                            }
                            // Reached only by the current socket. recoverSocket then either ends
                            // the session with STATE_ERROR or rebuilds it, depending on isRestart.
                            state = STATE_FINISH;
                            recoverSocket();
                        }

                        @Override
                        public void onMessage(ByteBuffer bytes) {
                            // Binary frames go to the superclass first and then to handlerMessage;
                            // they do not affect state or the heartbeat.
                            super.onMessage(bytes);
                            if (handlerMessage != null) {
                                handlerMessage.onMessage(bytes);
                            }
                        }

                        @Override
                        public void onError(final Exception e) {
                            Log.e("socketinit", e.toString() + state);
                            // The start response hears about errors only in STATE_READY, that is
                            // after connect() and before the server's first reply; statueResponse
                            // hears about every error.
                            if (state == STATE_READY) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (response != null) {
                                            response.Response(e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (statueResponse!=null) {
                                        statueResponse.onError(e);
                                    }
                                }
                            });
                            if (mSocketClient == this) {
                                recoverSocket();
                            }
                        }
                    };

                    // URI and connect failures are caught below and reported only through the
                    // response, without recovery; STATE_READY is set once connect() returns.
                    mSocketClient.connect();
                    state = STATE_READY;

                } catch (final Throwable e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response != null) {
                                response.Response(e.getMessage(), e);
                            }
                        }
                    });
                }
            }
        });

        mystartthread.start();


    }

    /**
     * 设置messagehandler
     *
     * @param handlerMessage 添加消息回调
     */
    @Override
    public void setHandleMessageCallback(HandlerMessage handlerMessage) {
        this.handlerMessage = handlerMessage;
    }

    /**
     * 发送asr数据,
     *
     * @param bytes 音频流数据
     */
    @Override
    public void send(byte[] bytes) {
        // Cancels the heartbeat even when the send is skipped, and the synchronous path never
        // restarts it; the next text message from the server does.
        clearXT();
        if (!isAvailable()) {
            return;
        }
        // Example: 3200 bytes of audio give a 3232-byte frame whose header length field holds
        // 3216.
        byte[] head = head(false, bytes.length);
        byte[] data = new byte[bytes.length + head.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(bytes, 0, data, head.length, bytes.length);
        try {
            mSocketClient.send(data);
        } catch (Exception e) {
            recoverSocket();
        }
    }

    @Override
    public void sendAsync(final byte[] bytes) {
        if (!isAvailable()) {
            return;
        }
        byte[] head = head(false, bytes.length);
        final byte[] data = new byte[bytes.length + head.length];
        System.arraycopy(head, 0, data, 0, head.length);
        System.arraycopy(bytes, 0, data, head.length, bytes.length);

        // The frame is built on the caller's thread, but mSocketClient is read when the task runs.
        // If destroy has cleared it by then, the NullPointerException is caught and leads to
        // recoverSocket.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocketClient.send(data);
                } catch (Exception e) {
                    recoverSocket();
                }
                startXT(false);
            }
        });

        // Called on the caller's thread as well as in the task; startXT(false) keeps an existing
        // timer, so both calls together schedule at most one heartbeat.
        startXT(false);
    }

    /**
     * 发送最后结束信号
     */
    @Override
    public void sendfinal() {
        if (!isAvailable()) {
            return;
        }
        // A header-only frame: datalen 0 gives a length field of 16, and bytes 11 and 24 are set
        // to 1.
        byte[] head = head(true, 0);
        System.out.println("isfinal:" + 1);
        try {
            mSocketClient.send(head);
        } catch (Exception e) {
            recoverSocket();
        }
        startXT(false);
    }

    @Override
    public void sendfinalAsync() {
        if (!isAvailable()) {
            return;
        }
        System.out.println("isfinal:" + 1);
        // Queued on the single-thread sender, the final frame goes out after any audio already
        // queued by sendAsync.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mSocketClient.send(head(true, 0));
                } catch (Exception e) {
                    recoverSocket();
                }
                startXT(false);
            }
        });


    }

    /**
     * @param statueResponse 服务联接状态回调
     */
    @Override
    public void setStatueResponse(StatueResponse statueResponse) {
        this.statueResponse = statueResponse;
    }

    @Override
    public int getStatue() {
        return state;
    }

    /**
     * Falls back to the streaming path when setU was never called; ASRSDK overrides this method
     * with a constant, so setU does not change its url.
     */
    public String getPathU() {
        if (pathU == null) {
            pathU="/api/app/asr/streaming";
        }
        return pathU;
    }

    public void setU(String pathU) {
        this.pathU = pathU;
    }

    /**
     * 释放资源，调用此接口后，将销毁对象，并结束web连接，
     */
    @Override
    public void release() {
        // The close that follows is this socket's own: it reports onClose but does not reach
        // recoverSocket, so the session ends in STATE_FINISH.
        closeable = true;
        state = STATE_FINISH;

        destroy();
    }

    /**
     * Shared by start, release and recovery. It stops the heartbeat, detaches the socket before
     * closing it and clears mystartthread, so the next start with restart enabled takes the full
     * path instead of recovery.
     */
    private void destroy() {
        clearXT();
        YMWebSocketClient client = mSocketClient;
        // Cleared before the close, so the closing socket's callbacks see it is no longer current.
        mSocketClient = null;
        if (client != null) {
            try {
                client.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        mystartthread = null;
    }

    private void startsend(final StartResponse response) {

        // A JSON error while building the frame is only printed; whatever object was built is
        // still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", config.getApp_id());
            jsonObject.put("access_token", config.getAccess_token());
            jsonObject.put("clientid", "");
            jsonObject.put("sample_rate", config.getSrc_sample_rate());
            jsonObject.put("model_type", config.getModel_asr_type());
            jsonObject.put("vpr_model_type", config.getVprmodeltype());
            jsonObject.put("group_name", config.getGroupname());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // A failed send is reported to the start response, and no recovery follows.
            mSocketClient.send(jsonObject.toString());
        } catch (final Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        response.Response(e.getMessage(), e);

                    }
                }
            });
        }
    }

    /**
     * With restart off, it posts onClose(-999, ...), sets STATE_ERROR and destroys. With restart
     * on and closeable set, it does nothing. Otherwise one thread claims the recovery, and a
     * second waits 5 seconds and starts again.
     */
    public void recoverSocket() {
        if (!config.isRestart) {
            state=STATE_ERROR;
            //onclose
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (statueResponse!=null) {
                        statueResponse.onClose(-999,"通道意外断开",true);
                    }
                }
            });
            destroy();
            return;
        }
        if (closeable) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every caller pauses 100 ms, then the first to take the lock claims the
                    // recovery; the others return until the restarted start reports back and
                    // clears isrecover.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                synchronized (ASRSDKAbstract.this) {
                    if (isrecover) {
                        return;
                    }
                    isrecover=true;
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
                            // Because destroy cleared mystartthread, this start opens a new
                            // socket. The wrapper clears isrecover on any outcome, including a
                            // missing token, and forwards the message to the caller's original
                            // response.
                            start(config, new StartResponse() {
                                @Override
                                public void Response(String msg, Throwable throwable) {
                                    isrecover = false;
                                    if (startResponse != null) {
                                        startResponse.Response(msg, throwable);
                                    }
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
     * With isdqx false an existing timer is kept; with true it is replaced. Sends start 3 s after
     * scheduling and repeat every 3 s. After 5 failures, for example with the socket cleared, the
     * timer cancels itself and sets timer to null.
     */
    private synchronized void startXT(boolean isdqx) {
        if (!isdqx) {
            if (timer != null) {
                return;
            }
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new MTimer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Log.e("wwww", "心跳");
                    mSocketClient.send(new byte[]{'V', 'P', 'R', 'C'});
                } catch (Exception e) {
                    if (timer != null) {
                        timer.count++;
                        if (timer.count == 5) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            }
        }, 3000, 3000);
    }

    /**
     * Synchronized like startXT, so cancelling and rescheduling cannot interleave.
     */
    private synchronized void clearXT() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Only STATE_NORMAL counts, so sends are ignored before the server accepts the start frame and
     * during recovery.
     */
    public boolean isAvailable() {

        if (state != STATE_NORMAL) {
            return false;
        }
        return true;
    }

    /**
     * Builds two 16-byte blocks, each starting with the marker. The first carries the version, a
     * sequence byte, a message type and the final flag in byte 11, then a little-endian length.
     * The second carries its own length of 16 and the final flag in byte 24.
     */
    public static byte[] head(boolean isfinal, int datalen) {
        // VPRC
        byte[] head = new byte[32];
        head[0] = 'C';
        head[1] = 'R';
        head[2] = 'P';
        head[3] = 'V';
        // version
        head[4] = 1;
        head[5] = 0;
        head[6] = 0;
        head[7] = 0;
        // sequenceid
        head[8] = 1;
        //msgtype
        head[9] = 0;
        head[10] = 1;
        head[11] = (byte) (isfinal ? 1 : 0);
        // 负载总长度 16  byte[] 长度
        int versionootherlen = datalen + 16;
        head[12] = (byte) ((versionootherlen >> 0) & 0xFF);
        head[13] = (byte) ((versionootherlen >> 8) & 0xFF);
        head[14] = (byte) ((versionootherlen >> 16) & 0xFF);
        head[15] = (byte) ((versionootherlen >> 24) & 0xFF);


        head[16] = 'C';
        head[17] = 'R';
        head[18] = 'P';
        head[19] = 'V';
        // 每个段落的 长度 字节数  (私有协议)
        head[20] = 16;
        head[21] = 0;
        head[22] = 0;
        head[23] = 0;

        // 结束标志
        head[24] = (byte) (isfinal ? 1 : 0);
        head[25] = 0;
        head[26] = 0;
        head[27] = 0;
        head[28] = 0;
        head[29] = 0;
        head[30] = 0;
        head[31] = 0;
        return head;
    }


    /**
     * 直接显示ASR识别结果
     *
     * @param view       view
     * @param message    message
     * @param isLastLine isLastLine
     */
    public static void dealTextView(TextView view, String message, boolean isLastLine) {
        // A message containing "CRPV" is cut from the marker, its first 43 bytes are dropped and
        // the rest is shown as a finished line. The tail from the marker must be at least 43
        // bytes, or the array size becomes negative.
        if (message.contains("CRPV")) {
            String vpr = message.substring(message.indexOf("CRPV"));
            byte[] bvpr = vpr.getBytes();
            byte[] reb = new byte[bvpr.length - 43];
            System.arraycopy(bvpr, 43, reb, 0, reb.length);
            message = new String(reb);
            isLastLine = true;
        }

        String t = view.getText().toString();
        if (isLastLine) {
            message += "\n";
        }
        // A trailing newline means the last line is finished, so the message is appended.
        // Otherwise the unfinished last line is replaced. Example: "a\nb" with "c" becomes "a\nc";
        // empty text becomes just the message.
        if (t.endsWith("\n")) {
            t += message;
        } else {
            String[] ts = t.split("\n");
            t = "";
            for (int i = 0; i < ts.length - 1; i++) {
                t += ts[i] + "\n";
            }
            t += message;
        }
        view.setText(t);
    }

    /**
     * count holds the heartbeat send failures that startXT's task has seen; it is read against 5.
     */
    public static class MTimer extends Timer {
        int count = 0;
    }
}
