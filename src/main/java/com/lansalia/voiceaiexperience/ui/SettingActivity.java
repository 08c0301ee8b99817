/*
 * Builds the settings screen. Rows open LanguageActivity, AboutActivity, CodeActivity and
 * SuperSettingActivity, and two more rows open the service agreement and privacy policy in
 * WebViewActivity. The app version comes from App.PhoneInfo and the code from DevConst. The
 * super-settings row is visible only when Config.productmode is true. The agreement addresses and
 * titles are chosen once in onCreate from the app language: "zh" gets the Chinese set and any
 * other value gets the English set.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.model.DevConst;
import com.lansalia.vprcjavasdk.Config;

public class SettingActivity extends BaseTwoActivity {


    private Toolbar mToolbar;
    private RelativeLayout mLanguagelay;
    private RelativeLayout mVersonlay;
    private TextView mVersion;
    private RelativeLayout mJihuomalay;
    private TextView mCode;
    private RelativeLayout mSupersettinglay;
    private TextView mSupersetting;
    /**
     * These four strings are assigned in onCreate before the click listeners that read them, and
     * both branches set all four, so they are never null when a row is clicked.
     */
    private String service_agreement;
    private String private_policy;
    private String title_service;
    private String title_private;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        // Must run first, because every listener and setText call below dereferences the bound
        // views.
        initView();
        mToolbar.setNavigationOnClickListener(view -> {
            finish();
        });
        mLanguagelay.setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, LanguageActivity.class));
        });
        mVersonlay.setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, AboutActivity.class));
        });
        mVersion.setText(App.PhoneInfo.getVersion());
        mVersion.setOnClickListener(view -> {

        });
        mJihuomalay.setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, CodeActivity.class));
        });
        // The code is read through a new DevConst when the screen is created, so a code changed in
        // CodeActivity appears only after this activity is created again.
        mCode.setText(new DevConst().getCode(this));

        // Visibility is decided once in onCreate. A productmode change while the screen is open is
        // not reflected until it is recreated.
        mSupersettinglay.setVisibility(Config.productmode ? View.VISIBLE : View.GONE);

        //根据APP设置的语言选择协议
        if (App.getApp().getLanguage().equals("zh")) {
            // An exact match on "zh". Any other value, including a longer tag such as "zh-CN",
            // takes the English branch.
            service_agreement = "https://docs.example/doc/article-2.html";
            private_policy = "https://docs.example/doc/article-1.html";
            title_service = "示例科技服务协议";
            title_private = "示例科技隐私政策";
        } else {
            service_agreement = "https://docs.example/doc/article_en-2.html";
            private_policy = "https://docs.example/doc/article_en-1.html";
            title_service = "Example Service Agreement";
            title_private = "Example Privacy Policy";
        }
        mSupersettinglay.setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, SuperSettingActivity.class));
        });
        // Each lambda reads the fields when the row is clicked and passes the title and address to
        // WebViewActivity.start.
        findViewById(R.id.rl_registt).setOnClickListener(v ->
                WebViewActivity.start(this, title_service, service_agreement)
        );
        findViewById(R.id.rl_privacy).setOnClickListener(v ->
                WebViewActivity.start(this, title_private, private_policy)
        );
    }

    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mLanguagelay = findViewById(R.id.languagelay);
        mVersonlay = findViewById(R.id.versonlay);
        mVersion = findViewById(R.id.version);
        mToolbar = findViewById(R.id.toolbar);
        mJihuomalay = findViewById(R.id.jihuomalay);
        mCode = findViewById(R.id.code);
        mToolbar = findViewById(R.id.toolbar);
        mSupersetting = findViewById(R.id.supersetting);
        mSupersettinglay = findViewById(R.id.supersettinglay);
    }
}
