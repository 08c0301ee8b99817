/*
 * Base screen that requests storage, audio and phone-state permissions on creation, using request
 * code 12. It forwards the system's permission results to EasyPermissions. It calls next() when
 * the user comes back from the app settings screen. next() does nothing in this class; subclasses
 * can override it to continue once permissions are settled.
 */
package com.lansalia.voiceaiexperience.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.lansalia.voiceaiexperience.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class EasyPermissionDemoActivity extends AppCompatActivity implements EasyPermissionU.Callback {

    /**
     * Public static array. The same list is used for the request and for the default callback that
     * handles the results.
     */
    public static String[] perm = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyPermissionU.requestPermissiDirect(this, getString(R.string.nopermission),
                12, perm, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, EasyPermissionU.getDefalutcallback(this, this, perm));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from the settings screen opened by AppSettingsDialog triggers next();
        // all other activity results are ignored here.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            next();
        }

    }

    @Override
    public void next() {

    }
}
