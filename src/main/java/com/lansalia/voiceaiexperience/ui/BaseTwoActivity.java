/*
 * A lighter base screen than BaseActivity. It has the same portrait lock, language setup, locale
 * logging and one-shot recreate flag. It does not request permissions, recover the SDK or clean up
 * the recorder. The flag is read and cleared in onStart.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.utils.AppLanguageUtils;

public class BaseTwoActivity extends AppCompatActivity {
    /**
     * Set through setNeedRecreate. The next onStart recreates the screen once and clears the flag.
     */
    boolean isNeedRecreate;

    public boolean isNeedRecreate() {
        return isNeedRecreate;
    }

    public void setNeedRecreate(boolean needRecreate) {
        isNeedRecreate = needRecreate;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.e("app", "onConfigurationChanged" + newConfig.getLocales().get(0).getLanguage());
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AppLanguageUtils.attachBaseContext(this, App.getApp().getLanguage());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.e("language create", getResources().getConfiguration().getLocales().get(0).getLanguage());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isNeedRecreate) {
            recreate();
            setNeedRecreate(false);
        }
    }
}
