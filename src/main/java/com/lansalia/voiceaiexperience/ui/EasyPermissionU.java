/*
 * Wraps EasyPermissions in two steps. requestPermissiDirect either proceeds at once or starts the
 * system request, and the activity forwards the result to EasyPermissions with the callbacks from
 * getDefalutcallback. Those callbacks ignore the request code, so one instance can answer any
 * request, but they check only the perms they were built with.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Permission requests through EasyPermissions. The callback's next() runs once every permission
 * asked for is granted.
 */
public class EasyPermissionU {

    public interface Callback {
        void next();
    }

    /**
     * Calls next() at once when perms are already granted; otherwise asks for them with the
     * rationale, and the activity hands the result to getDefalutcallback.
     */
    public static void requestPermissiDirect(Activity activity, String rationale, int requestCode, String[] perms, Callback callback) {
        if (EasyPermissions.hasPermissions(activity, perms)) {
            callback.next();
        } else {
            EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
        }
    }

    /**
     * The receiver for EasyPermissions.onRequestPermissionsResult. All of perms granted -> next().
     * A denial sends the user to the app settings (request code
     * AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, 16061, answered in onActivityResult).
     */
    public static EasyPermissions.PermissionCallbacks getDefalutcallback(Activity activity, Callback callback, String[] perms) {
        return new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode, @NonNull List<String> granted) {
                // The whole set is checked again because a partial grant still reports its granted
                // part here; next() waits until nothing is missing.
                if (EasyPermissions.hasPermissions(activity, perms)) {
                    callback.next();
                }
            }

            @Override
            public void onPermissionsDenied(int requestCode, @NonNull List<String> denied) {
                // The dialog is shown for any denial, even a partial one, and next() is never
                // called from here.
                new AppSettingsDialog.Builder(activity).build().show();
            }

            // Nothing is done here; the grant and denial methods above carry the outcome.
            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            }
        };
    }
}
