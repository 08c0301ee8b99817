/*
 * Stand-in for AuthCenter of the maker's auth-center library (com.voiceaitech.authcenter), which
 * is not served. It is the activation (licence) check and it ALWAYS refuses: every call answers,
 * on the main looper, with an MThrowable whose errmsgid is "401" (MessageTable words it as the
 * activation code being refused). It never answers "500" and never succeeds; no code, key,
 * setting, date or test passes it. It makes no network call.
 */
package com.voiceaitech.authcenter;

import android.os.Handler;
import android.os.Looper;

import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthCenter {
    private static final AuthCenter ourInstance = new AuthCenter();

    public static AuthCenter getInstance() {
        return ourInstance;
    }

    private AuthCenter() {
    }

    /**
     * Checks the activation code of this device: refused.
     */
    public void authDeviceid(String url, String imei, String code, String kind, String group, Response response) {
        refuse(response);
    }

    /**
     * The follow-up check: refused too.
     */
    public void authDeviceidXH(String url, String imei, String code, String kind, String group, Response response) {
        refuse(response);
    }

    private void refuse(Response response) {
        JSONObject error = new JSONObject();
        try {
            error.put("errmsgid", "401");
            error.put("hint", "device not activated");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MThrowable throwable = MThrowable.create(error);
        new Handler(Looper.getMainLooper()).post(() -> response.response(null, throwable));
    }
}
