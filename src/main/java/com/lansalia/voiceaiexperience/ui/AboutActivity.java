/*
 * Shows the about screen. The toolbar closes it, and an underlined text opens its own content as a
 * URI in a viewer. Tapping the logo quickly several times turns on a developer mode. The version
 * text is filled in but kept hidden. Logo taps go to continuousClick, which shifts a shared array
 * of tap timestamps on each tap. When the oldest of the last five taps falls inside the time
 * window, the SDK configuration is shown in toasts and two global flags are set.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.VPRCSDK;

public class AboutActivity extends BaseTwoActivity {
    private Toolbar mToolbar;
    private ImageView mLogo;
    private TextView mVersion;
    private TextView mAboutcontent;
    private ImageView mImage1;
    private ImageView mImage2;
    private TextView mTextView2;
    private TextView mXx;
    /**
     * Number of taps needed within DURATION; it also sets the length of mHits.
     */
    static final int COUNTS = 5;//点击次数
    static final long DURATION = 1 * 1000;//规定有效时间
    /**
     * Tap times in uptime milliseconds, oldest at index 0. The array starts as all zeros, so the
     * unlock check only passes once COUNTS real taps have filled it.
     */
    long[]mHits = new long[COUNTS];// 数组长度代表点击次数
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        initView();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        mVersion.setText(App.PhoneInfo.getVersion());
        mVersion.setVisibility(View.GONE);
        mLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               continuousClick(COUNTS,DURATION);
            }
        });
        mTextView2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTextView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view's displayed text is itself parsed as the target URI, so that text must
                // be a full address the system can open.
                Uri uri = Uri.parse(mTextView2.getText().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        boolean englishlang = false;
        if(App.getApp().getLanguage().equals(((LanguageActivity.language) LanguageActivity.supportlanguage.get(0)).tag)){
            englishlang = true;
        }
    }
    /**
     * Example: taps at 0, 200, 400, 600 and 800 ms leave mHits[0] = 0, which is within 1000 ms of
     * 800, so the mode unlocks. If the fifth tap comes at 1200 ms instead, the oldest tap is too
     * old and nothing happens.
     */
    private void continuousClick(int count, long time){
        //每次点击时，数组向前移动一位
        System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
        //为数组最后一位赋值
        mHits[mHits.length-1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis()-DURATION)){
            // Resetting the array means a further unlock needs a fresh run of five taps.
            mHits = new long[COUNTS];
            T.showToast("编译时间：220112112001");
            T.showToast("进入开发模式");
            T.showToast("config{ Appid:"+VPRCSDK.getInstance().getConfig().getAppId()+",module:"+VPRCSDK.getInstance().getConfig().getModeltype()+",url:"+VPRCSDK.getInstance().getConfig().getBaseurl()+",asv:"+Config.ASV_CHECK+"}");
            // Both are static flags, and nothing here clears them, so developer mode stays on
            // after this screen closes.
            App.iskaifa = true;
            Config.productmode = true;
        }
    }
    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mLogo = findViewById(R.id.logo);
        mVersion = findViewById(R.id.version);
        mAboutcontent = findViewById(R.id.aboutcontent);
        mImage1 = findViewById(R.id.image1);
        mImage2 = findViewById(R.id.image2);
        mTextView2 = findViewById(R.id.textView2);
        mXx = findViewById(R.id.xx);
    }
}
