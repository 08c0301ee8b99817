/*
 * Each SDK call runs as a Call on a cached pool of daemon threads. async catches whatever the Call
 * throws and gives deliver exactly one outcome, which is posted to the main looper. post and
 * upload merge otherParams into the request and pass the reply through check. As a result, callers
 * only ever see JSON that has no errmsgid, and everything else arrives as an MThrowable.
 */
package com.lansalia.vprcjavasdk;

import android.os.Handler;
import android.os.Looper;

import com.lansalia.utils.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP work of the SDK over NetUtils: JSON requests and multipart uploads of a WAV file, run
 * off the main thread. Every answer and progress is posted to the main looper. A JSON answer
 * holding "errmsgid" is the cloud's error and becomes an MThrowable; a failed connection becomes
 * one too ("408" on a timeout, "-1" otherwise).
 */
public class VPRCNetImpl {
    /**
     * Extra fields sent with every request (e.g. "phone_type"), after the call's own fields.
     */
    public static Map<String, String> otherParams = new ConcurrentHashMap<>();

    /**
     * The threads are daemons, so requests still running do not keep the JVM alive. The cached
     * pool starts a thread for each concurrent call and reuses idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "vprc-net");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One request (or a chain of them) run on a worker thread; its return value is the answer.
     */
    interface Call {
        String run() throws Exception, MThrowable;
    }

    static void async(final Response response, final Call call) {
        executor.execute(() -> {
            String result = null;
            Throwable error = null;
            // Only one of result and error is set. A thrown MThrowable passes through unchanged,
            // and any other Exception is wrapped with id "408" or "-1".
            try {
                result = call.run();
            } catch (MThrowable e) {
                error = e;
            } catch (Exception e) {
                error = MThrowable.create(e);
            }
            deliver(response, result, error);
        });
    }

    static void deliver(final Response response, final String result, final Throwable error) {
        // A null response makes the call fire-and-forget, and its outcome is dropped.
        if (response == null) {
            return;
        }
        onMain(() -> response.response(result, error));
    }

    static void notify(final Progress progress, final int value) {
        if (progress == null) {
            return;
        }
        onMain(() -> progress.notify(value));
    }

    private static void onMain(Runnable runnable) {
        Looper looper = Looper.getMainLooper();
        // When there is no main looper, the callback runs directly on the worker thread instead of
        // being posted.
        if (looper == null) {
            runnable.run();
        } else {
            new Handler(looper).post(runnable);
        }
    }

    /**
     * POSTs data (plus otherParams) as JSON to baseurl + path and answers the cloud's JSON.
     */
    static JSONObject post(String baseurl, String path, JSONObject data) throws Exception, MThrowable {
        // The call's own fields win: an otherParams entry is added only if data lacks that key.
        // data is changed in place, so the caller's object gains these keys.
        for (Map.Entry<String, String> entry : otherParams.entrySet()) {
            if (!data.has(entry.getKey())) {
                data.put(entry.getKey(), entry.getValue());
            }
        }
        return check(NetUtils.httpsRequest(baseurl + path, "POST", data, "UTF-8"));
    }

    /**
     * POSTs the fields (plus otherParams) and the file as multipart/form-data, the file under the
     * part name "file1", reporting the upload's progress.
     */
    static JSONObject upload(String baseurl, String path, Map<String, String> fields, File file, final Progress progress) throws Exception, MThrowable {
        Map<String, Object> data = new LinkedHashMap<>();
        // Because of the putAll order, the call's fields overwrite otherParams entries with the
        // same key. "file1" is put last, and the LinkedHashMap iterates in exactly this insertion
        // order.
        data.putAll(otherParams);
        data.putAll(fields);
        data.put("file1", file);
        JSONObject answer = check(NetUtils.httpsFileRequest2(baseurl + path, "POST", data, "UTF-8", value -> notify(progress, value)));
        // 100 is reported only after check accepted the reply, so a reply carrying errmsgid never
        // reports completion from here.
        notify(progress, 100);
        return answer;
    }

    private static JSONObject check(String answer) throws JSONException, MThrowable {
        // A reply that is not JSON throws JSONException, which async turns into an MThrowable with
        // id "-1".
        JSONObject json = new JSONObject(answer);
        if (json.has("errmsgid")) {
            throw MThrowable.create(json);
        }
        return json;
    }
}
