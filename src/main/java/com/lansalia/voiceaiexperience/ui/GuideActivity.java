/*
 * Runs the app's start-up sequence behind a splash screen with two spinning rings. On first launch
 * a privacy dialog must be accepted. Acceptance is saved, and later launches skip straight to the
 * storage and phone-state permission request handled by EasyPermissionU. When the activity's
 * next() callback runs, the saved auth code is checked through AuthCenterActivity, and the
 * AuthCenterActivity screen is opened for result 10 if needed. After that the VPRCSDK is
 * initialised with getConfig() and the app moves to MainActivity. Any auth result other than
 * request 10 with RESULT_OK closes the activity.
 */
package com.lansalia.voiceaiexperience.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.data.DataConfig;
import com.lansalia.voiceaiexperience.model.Const;
import com.lansalia.voiceaiexperience.model.DevConst;
import com.lansalia.voiceaiexperience.recorder.RecorderImpl;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.VPRCSDK;

import pub.devrel.easypermissions.EasyPermissions;

public class GuideActivity extends BaseTwoActivity implements EasyPermissionU.Callback
{

    private ImageView wai,nei;
    /**
     * The same array is passed to the permission request and to the result callback in
     * onRequestPermissionsResult, so the set that is asked for is also the set that is checked.
     */
    public static String[] perm_1 = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide);
        initView();

        // The rings use a linear interpolator and infinite repeats, so each turn runs at a steady
        // speed and the animation keeps looping until the views go away.
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.rotate);
        animation1.setInterpolator(new LinearInterpolator());
        animation1.setRepeatCount(Animation.INFINITE);
        wai.startAnimation(animation1);

        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.rotate2);
        animation2.setInterpolator(new LinearInterpolator());
        animation2.setRepeatCount(Animation.INFINITE);
        nei.startAnimation(animation2);

        // These settings go on the config of the recorder returned by RecorderImpl.getInstance:
        // time control is switched on and the minimum is set to 2500 ms.
        RecorderImpl.getInstance(this).getRecorderConfig().setTimeControl(true);
        RecorderImpl.getInstance(this).getRecorderConfig().setMintime_msecond(2500L);

        // The consent flag lives in the "privacy" preferences file and is only written by the
        // dialog's agree button. Until then, every launch shows the dialog instead of requesting
        // permissions.
        SharedPreferences sp = getSharedPreferences("privacy", MODE_PRIVATE);
        if (!sp.getBoolean("user_Privacy", false))
        {
            showPrivacyPolicyDialog();
        }
        else
        {
            EasyPermissionU.requestPermissiDirect(this, getString(R.string.nopermission), 12, perm_1, this);
        }

    }


    private void initView()
    {
        wai = findViewById(R.id.wai);
        nei = findViewById(R.id.nei);
    }


    @Override
    @SuppressLint("WrongConstant")
    public void next()
    {
        verifyLoginCode();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.e("GuideActivity",""+requestCode+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only the auth screen's result (request 10) with RESULT_OK continues to SDK init. A
        // cancelled auth screen, or any other request code, finishes this activity.
        if (requestCode == 10 && resultCode == RESULT_OK)
        {
            initSdk();
        }
        else
        {
            finish();
        }

    }

    void initSdk(){
        // On success the switch to MainActivity is posted on the decor view with a 1000 ms delay,
        // so the splash stays visible for a second. On failure two toasts are shown and the
        // activity stays open with no retry.
        VPRCSDK.getInstance().init(this, getConfig(this), (result, throwable) -> {
            if(throwable==null){
                getWindow().getDecorView().postDelayed(() -> {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                },1000);
            }else{
                T.showToast(getString(R.string.errot_restart));
                T.showShort(throwable.getMessage());

            }

        });
    }
    public void verifyLoginCode()
    {
        // A non-empty saved code is verified first. An empty one goes straight to the auth screen,
        // whose result comes back to onActivityResult with request code 10.
        String saves_code = getSharedPreferences("init", MODE_MULTI_PROCESS).getString("authcode", "YOUR_AUTH_CODE");
        Log.d("ljb", "defaultscode length:"+saves_code.length());


        if (saves_code.length() > 0)
        {
            AuthCenterActivity.lanjie(this, saves_code, (aBoolean, throwable) -> {
                if (throwable == null)
                {

                    initSdk();

                }
                else
                {
                    throwable.getMessage();
                    // An MThrowable with message id "500" only shows its message and leaves the
                    // user on this screen. Every other failure opens the auth screen to get a new
                    // code.
                    if (throwable instanceof MThrowable && ((MThrowable) throwable).getErrmsgid().equals("500"))
                    {
                        T.showToast(throwable.getMessage());
                    }
                    else
                    {
                        Intent intent = new Intent(this, AuthCenterActivity.class);
                        startActivityForResult(intent, 10);
                    }
                }
            });
        }
        else
        {
            Intent intent = new Intent(this, AuthCenterActivity.class);
            startActivityForResult(intent, 10);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are forwarded to EasyPermissions with the default callback that EasyPermissionU
        // builds for this activity and perm_1.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, EasyPermissionU.getDefalutcallback(this, this, perm_1));

    }


    /**
     * These fields are set per language in showPrivacyPolicyDialog. The link spans read the title
     * and URL fields when they are clicked, not when they are created.
     */
    private int start, end;
    private String service_agreement, private_policy;
    private String title_service, title_private;

    // lengths of the linked titles inside the prompt text
    private int length_service, length_policy;

    public void showPrivacyPolicyDialog()
    {

        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(this);
        dialog.setTitle(getResources().getString(R.string.private_title));
        String text = getResources().getString(R.string.private_prompt);
        String cancels = getResources().getString(R.string.private_forbid);
        String sures = getResources().getString(R.string.private_agree);
        dialog.setNegativeListener(cancels, new PrivacyPolicyDialog.onNegativeListener()
        {
            @Override
            public void onNegativeClick()
            {
                dialog.dismiss();
                GuideActivity.this.finish();
            }
        });

        dialog.setPositiveListener(sures, new PrivacyPolicyDialog.onPositiveListener()
        {
            @Override
            public void onPositiveClick()
            {
                // commit() writes the flag synchronously, so consent is stored before the
                // permission request starts. A later launch then takes the else branch in
                // onCreate.
                getSharedPreferences("privacy", MODE_PRIVATE).edit().putBoolean("user_Privacy", true).commit();
                EasyPermissionU.requestPermissiDirect(GuideActivity.this, getString(R.string.nopermission), 12, perm_1, GuideActivity.this);
                dialog.dismiss();
            }
        });

        // Link ranges are found from marker characters in the prompt text: the Chinese prompt uses
        // the book-title brackets and other languages use double quotes. The text must contain
        // these markers, because indexOf returns -1 when they are absent.
        if (App.getApp().getLanguage().equals("zh"))
        {
            start = text.indexOf("《");
            end = text.lastIndexOf("》");
            length_service = 6;
            length_policy = 6;
            service_agreement = "https://demo.example/doc/article-2.html";
            private_policy = "https://demo.example/doc/article-1.html";
            title_service = "示例科技服务协议";
            title_private = "示例科技隐私政策";
        }
        else
        {
            end = text.length();
            start = text.indexOf("\"");
            end = text.lastIndexOf("\"");
            length_service = 20;
            length_policy = 16;
            service_agreement = "https://demo.example/doc/article_en-2.html";
            private_policy = "https://demo.example/doc/article_en-1.html";
            title_service = "Example Service Agreement";
            title_private = "Example Privacy Policy";
        }

        SpannableStringBuilder spannedString = new SpannableStringBuilder(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FF4040"));
        ClickableSpan clickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View view)
            {
                WebViewActivity.start(GuideActivity.this, title_service, service_agreement);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#38ADFF"));
                ds.setUnderlineText(false);
            }
        };
        // The first link starts at the opening marker and spans length_service characters. For
        // example, with start 10 in the Chinese prompt, the span covers indices 10 to 15.
        spannedString.setSpan(clickableSpan, start, start + length_service, 0);

        ClickableSpan clickableSpan1 = new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View view)
            {
                WebViewActivity.start(GuideActivity.this, title_private, private_policy);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#38ADFF"));
                ds.setUnderlineText(false); //去掉下划线
            }
        };
        // The second link ends on the closing marker itself. For example, with end 40 and
        // length_policy 16, the span runs from 25 up to but not including 41, which is 16
        // characters.
        spannedString.setSpan(clickableSpan1, end - length_policy + 1, end + 1, 0);


        dialog.setMessage(spannedString);
        dialog.show();
        // With cancelling and outside touches disabled, only the agree or forbid button can close
        // the dialog. This means the user cannot get past the splash screen without choosing one.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);


    }

    public static Config getConfig(Context context){
        // ASV_CHECK is a static flag, so setting it here affects Config globally, not just the
        // instance returned.
        Config.ASV_CHECK=true;
        // The group name is overridden to the device's unique code from DevConst, computed again
        // each time getGroup_name is called.
        Config config = new Config(context,  Const.AppId,  Const.AppSecret){

            @Override
            public String getGroup_name()
            {
                return new DevConst().getDeviceUniqueCode(context);
            }
        };
        // The URL, app id and secret from DataConfig replace the Const values passed to the
        // constructor.
        config.setBaseurl(DataConfig.getURL());
        config.setAppId(DataConfig.getAppID());
        config.setAppSecret(DataConfig.getAppSecret());
        return config;
    }

}
