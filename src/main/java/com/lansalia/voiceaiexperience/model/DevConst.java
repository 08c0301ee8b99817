/*
 * Reads device identity and activation data: ANDROID_ID or a stored fallback id, the activation
 * code and its expiry from the "init" preferences, and the group name from GroupUtils. The class
 * keeps no state, so each call reads the system or the preferences again. The code getters return
 * an empty string when nothing was saved.
 */
package com.lansalia.voiceaiexperience.model;

import android.content.Context;
import android.provider.Settings;

import com.lansalia.voiceaiexperience.utils.GroupUtils;

import java.util.UUID;

/**
 * Device values: an id when the phone gives no IMEI, the stored activation code and its expiry,
 * and the device's unique code (its group name in the cloud).
 */
public class DevConst {

    /**
     * ANDROID_ID when the system gives one, else a random id generated once and stored under
     * "init" "imei".
     */
    public String getIMEI(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.trim().length() > 0) {
            return id;
        }
        id = context.getSharedPreferences("init", Context.MODE_PRIVATE).getString("imei", "");
        if (id.length() == 0) {
            // A UUID without dashes is 32 hex characters. commit writes synchronously, so the id
            // is stored before it is returned and every later call reads the same value.
            id = UUID.randomUUID().toString().replaceAll("-", "");
            context.getSharedPreferences("init", Context.MODE_PRIVATE).edit().putString("imei", id).commit();
        }
        return id;
    }

    public String getCode(Context context) {
        return context.getSharedPreferences("init", Context.MODE_PRIVATE).getString("authcode", "");
    }

    public String getEXTime(Context context) {
        return context.getSharedPreferences("init", Context.MODE_PRIVATE).getString("authcode_expirytime", "");
    }

    /**
     * The group name this device uses, the same one the activation check sends.
     */
    public String getDeviceUniqueCode(Context context) {
        return GroupUtils.getGroupName(context);
    }
}
