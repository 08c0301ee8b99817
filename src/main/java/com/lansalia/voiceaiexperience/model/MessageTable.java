/*
 * Singleton ErrorCodeInterpreter that maps an MThrowable's errmsgid string to a string resource.
 * The text is read from the application resources at call time, so it follows the current locale.
 * The map is filled once in the private constructor and only read after that.
 */
package com.lansalia.voiceaiexperience.model;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.vprcjavasdk.ErrorCodeInterpreter;
import com.lansalia.vprcjavasdk.MThrowable;

import java.util.HashMap;
import java.util.Map;

/**
 * Words SDK and activation errors by their errmsgid in the app's current language. An id not in
 * the table gives the error's hint, or a generic text when it has none.
 */
public class MessageTable extends ErrorCodeInterpreter {
    private static final MessageTable ourInstance = new MessageTable();

    public static MessageTable getInstance() {
        return ourInstance;
    }

    private final Map<String, Integer> table = new HashMap<>();

    /**
     * Keys are matched as exact strings, so an id such as "0408" or " 408" misses the table and
     * falls through to the hint.
     */
    private MessageTable() {
        table.put("408", R.string.network_timeout);
        table.put("-1", R.string.errmsg_network);
        table.put("401", R.string.errmsg_code_refused);
        table.put("500001", R.string.errmsg_app_auth);
        table.put("500002", R.string.errmsg_token_invalid);
        table.put("500003", R.string.errmsg_unknown_file);
        table.put("500004", R.string.errmsg_voice_too_short);
        table.put("500005", R.string.errmsg_liveness_failed);
        table.put("500006", R.string.errmsg_user_exists);
        table.put("500007", R.string.errmsg_user_not_found);
        table.put("500008", R.string.errmsg_bad_parameter);
        table.put("500010", R.string.missmatchcontent3);
    }

    /**
     * Must not call t.getMessage(): MThrowable.getMessage asks this table.
     */
    @Override
    public String getMessage(MThrowable t) {
        // A null errmsgid is treated like an unknown one. For example, "500004" yields the
        // errmsg_voice_too_short text, while an unlisted "123" with hint "x" yields "x".
        Integer id = t.getErrmsgid() == null ? null : table.get(t.getErrmsgid());
        if (id != null) {
            return App.getApp().getResources().getString(id);
        }
        if (t.getHint() != null) {
            return t.getHint();
        }
        return App.getApp().getResources().getString(R.string.errmsg_unknown);
    }
}
