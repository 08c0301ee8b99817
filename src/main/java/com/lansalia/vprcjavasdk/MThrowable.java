/*
 * Carries an error as an id plus an optional hint. It is built either from the cloud's error JSON
 * or from an exception caught during transport.
 */
package com.lansalia.vprcjavasdk;

import org.json.JSONObject;

/**
 * An SDK error: the server's (or the SDK's) errmsgid and hint.
 * "408" is a network timeout, "-1" another network error.
 */
public class MThrowable extends Throwable {
    private String errmsgid;
    private String hint;

    public MThrowable(String errmsgid, String hint) {
        super(hint);
        this.errmsgid = errmsgid;
        this.hint = hint;
    }

    public static MThrowable create(JSONObject error) {
        // A missing errmsgid becomes "-1" and a missing hint becomes null, so getMessage then
        // falls back to the id.
        return new MThrowable(error.optString("errmsgid", "-1"), error.optString("hint", null));
    }

    public static MThrowable create(Exception e) {
        // initCause keeps the original exception reachable through getCause. The hint is that
        // exception's own message, which can be null.
        MThrowable throwable = new MThrowable(e instanceof java.net.SocketTimeoutException ? "408" : "-1", e.getMessage());
        throwable.initCause(e);
        return throwable;
    }

    public String getErrmsgid() {
        return errmsgid;
    }

    public void setErrmsgid(String errmsgid) {
        this.errmsgid = errmsgid;
    }

    public String getHint() {
        return hint;
    }

    @Override
    public String getMessage() {
        // Lookup order is the app's interpreter, then the hint, then the id, then "". For example,
        // id "408" with a null hint and no interpreter gives "408".
        if (ErrorCodeInterpreter.e != null) {
            String message = ErrorCodeInterpreter.e.getMessage(this);
            if (message != null) {
                return message;
            }
        }
        if (hint != null) {
            return hint;
        }
        return errmsgid == null ? "" : errmsgid;
    }
}
