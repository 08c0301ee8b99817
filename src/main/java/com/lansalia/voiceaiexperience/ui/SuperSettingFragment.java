/*
 * Edits settings from the setting_all preference screen and records whether any preference
 * changed. When the fragment is destroyed after a change, destoryandinit rebuilds the SDK
 * configuration, reinitializes VPRCSDK and applies the recording preferences to the shared
 * Recorder. The init result is reported in toasts. destoryandinit is static and takes an Activity,
 * so callers outside this fragment can use it too.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.lansalia.utils.NetUtils;
import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.data.DataConfig;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.utils.CommonSetting;
import com.lansalia.voiceaiexperience.utils.MNet;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCSDK;

import java.util.Map;

public class SuperSettingFragment extends CommonSetting
{
    /**
     * Reset to false each time the screen is bound and set true on a preference change; onDestroy
     * reinitializes only when it is true.
     */
    private boolean change;

    @Override
    protected void setViewAndBind()
    {
        addPreferencesFromResource(R.xml.setting_all);
        bind((PreferenceScreen) findPreference("root_screen"));
        change = false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        change = true;
        // The flag is set before the base class handles the value, so it turns true even if the
        // base class rejects the change.
        return super.onPreferenceChange(preference, newValue);
    }

    /**
     * Turns a preference value into a string: a Map becomes its JSON object text through NetUtils,
     * null becomes the empty string, and anything else uses toString.
     */
    public static String O2s(Object value)
    {
        if (value instanceof Map)
        {
            return NetUtils.MaptoJSONObject((Map)value).toString();
        }
        return value == null ? "" : value.toString();
    }

    @Override
    public void onDestroy()
    {
        if (change)
        {
            Logger.e(mTAG, "配置改变");
            // Success shows the finished-init toast; failure shows the restart message and then
            // the throwable's message.
            destoryandinit(getActivity(), (path, throwable) ->
            {
                if (throwable == null)
                {
                    T.showShort(App.getApp().getString(R.string.toast_finishinit));
                }
                else
                {
                    T.showToast(App.getApp().getString(R.string.errot_restart));
                    T.showShort(throwable.getMessage());
                }

            });
        }

        // super.onDestroy runs right after the reinit call is issued, and the response callback
        // may arrive later.
        super.onDestroy();
    }

    private static final String mTAG = "SuperSettingFragment";

    public static void destoryandinit(final Activity mContext, Response response)
    {
        Logger.e(mTAG, "destoryandinit");
        String baseurl = PreferenceManager.getDefaultSharedPreferences(mContext).getString("journalurl2", "").trim();
        new MNet();
        String caucode = PreferenceManager.getDefaultSharedPreferences(mContext).getString("outlevel", "0");
        //新建配置
        com.lansalia.vprcjavasdk.Config config = BaseActivity.getConfig(mContext);

        String ip;
        String appid;
        String key;
        ip = DataConfig.getURL();
        appid = DataConfig.getAppID();
        key = DataConfig.getAppSecret();

        // The URL, app id, secret and model type all come from DataConfig, not from the
        // preferences read above.
        config.setModeltype(DataConfig.getModelType());

        config.setAppId(appid);
        config.setAppSecret(key);
        config.setBaseurl(ip);

        // The response passed in receives the init outcome; the recorder settings below are
        // applied as soon as this call returns, without waiting for that outcome.
        VPRCSDK.getInstance().init(mContext, config, response);

        String audioD = PreferenceManager.getDefaultSharedPreferences(mContext).getString("audiosource", "0");
        String freq = PreferenceManager.getDefaultSharedPreferences(mContext).getString("src_simple_rate", "16000");
        boolean issave = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("savafile", true);
        com.lansalia.voiceaiexperience.recorder.RecorderConfig config1 = Recorder.getInstance(mContext).getRecorderConfig();
        // The sample rate defaults to "16000" and the audio source to "0"; a stored value that is
        // not a number makes Integer.valueOf throw NumberFormatException.
        config1.setSampleFreq(Integer.valueOf(freq));
        config1.setFileSaveFlag(issave);
        config1.setAudioSource(Integer.valueOf(audioD));
        // The changed fields are applied to the shared recorder through updataConfig.
        Recorder.getInstance(mContext).updataConfig();
    }
}
