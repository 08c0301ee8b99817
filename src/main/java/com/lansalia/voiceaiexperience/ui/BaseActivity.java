/*
 * Base for screens that need permissions, recording and the voiceprint SDK. On creation it locks
 * portrait and applies the stored app language. On resume it re-initialises the SDK when the SDK
 * reports no users, unless a subclass opts out through isNeedRecover. On destroy it calls the
 * recorder's cleanup. getConfig builds the SDK config from DataConfig with the device unique code
 * as group name; it is public static so other code can reuse it. A recreate flag, when set, is
 * used once in onStart. Helpers map recorder error codes to text and show a network-timeout
 * dialog.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.WindowManager;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.widget.NetworkTimeOutDialog;
import com.lansalia.voiceaiexperience.data.DataConfig;
import com.lansalia.voiceaiexperience.model.Const;
import com.lansalia.voiceaiexperience.model.DevConst;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.utils.AppLanguageUtils;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCSDK;

public class BaseActivity extends EasyPermissionDemoActivity {
    private NetworkTimeOutDialog mNetworkTimeOutDialog;
    /**
     * When true, the next onStart recreates this activity once and then clears the flag.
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
    protected void onDestroy() {
        super.onDestroy();
        Recorder.getInstance(this).onDestory();
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Logger.e("app", "onConfigurationChanged" + overrideConfiguration.getLocales().get(0).getLanguage());
        }
        return super.createConfigurationContext(overrideConfiguration);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isNeedRecreate) {
            recreate();
            // Cleared so this instance does not recreate again on a later onStart.
            setNeedRecreate(false);
        }
    }

    /**
     * Errors are only printed and logged; the calling screen is not told whether re-initialisation
     * worked.
     */
    public void recoverInitsdk() {
        VPRCSDK.getInstance().init(this, getConfig(this), new Response() {
            @Override
            public void response(String result, Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                    Logger.e("禁止出错", e.getMessage() + "");
                } else {
                    Logger.e("BaseActivity", "恢复成功");
                }
            }
        });
    }

    public static Config getConfig(Context context) {
        // Setting this global static flag is a side effect of every getConfig call.
        Config.ASV_CHECK = true;
        // The anonymous subclass supplies the device unique code as the group name, computed again
        // on each getGroup_name call. The app id, secret and base URL passed here are then
        // replaced by the DataConfig setters below.
        Config config = new Config(context, Const.AppId, Const.AppSecret) {
            @Override
            public String getGroup_name() {
                return new DevConst().getDeviceUniqueCode(context);
            }

        };
        config.setBaseurl(DataConfig.getURL());
        config.setAppId(DataConfig.getAppID());
        config.setAppSecret(DataConfig.getAppSecret());
        return config;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isNeedRecover returns true in this class, so by default every resume with no SDK users
        // triggers init. Subclasses can override it to skip this.
        if (isNeedRecover() && isSDkNeedRecover()) {
            recoverInitsdk();
        }
    }

    private boolean isSDkNeedRecover() {
        return VPRCSDK.getInstance().getUsers() == null;
    }

    public boolean isNeedRecover() {
        return true;
    }

    /**
     * ERROR_NO_AUDIO and ERROR_TOO_SHORT both give the too-short text; the latter reaches it
     * through break and the final return. Unknown codes give an empty string.
     */
    public String getErrorcode(int errorcode) {
        switch (errorcode) {
            case Recorder.ERROR_NO_AUDIO:
                return getString(R.string.errorhint_tooshort);
            case Recorder.ERROR_TOO_SHORT:
                break;
            case Recorder.ERROR_TOO_LONG:
                return getString(R.string.errorhint_toolong);
            case Recorder.ERROR_TOO_SMALL:
                return getString(R.string.errorhint_toosmall);
            default:
                return "";
        }
        return getString(R.string.errorhint_tooshort);
    }

    /**
     * 设置网络超时提示
     */
    protected void showNetworkTimeoutDialog() {
        mNetworkTimeOutDialog = new NetworkTimeOutDialog(this);
        mNetworkTimeOutDialog.setYesOnclickListener(new NetworkTimeOutDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                mNetworkTimeOutDialog.dismiss();
            }
        });

        Display d = getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = mNetworkTimeOutDialog.getWindow().getAttributes();  //获取对话框当前的参数值
        // Example: a 1080 px wide display gives a dialog width of 864 px.
        p.width = (int) (d.getWidth() * 0.8);    //宽度设置为屏幕的0.8
        mNetworkTimeOutDialog.getWindow().setAttributes(p);     //设置生效
        mNetworkTimeOutDialog.getWindow().setAttributes(p);     //设置生效
        mNetworkTimeOutDialog.setCancelable(true);
        mNetworkTimeOutDialog.show();
    }
}
