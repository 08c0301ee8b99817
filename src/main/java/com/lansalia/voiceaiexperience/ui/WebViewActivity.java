/*
 * Opens a page in a WebView that fills the screen under a toolbar with a back arrow. start() puts
 * the title and URL into the intent extras, and onCreate reads them back. initView() must run
 * before onCreate touches mToolbar or mWebView, because it is what creates both of them.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lansalia.voiceaiexperience.R;

/**
 * Shows a web page (the service agreement and the privacy policy) under a toolbar holding its
 * title. The view is built in code.
 */
public class WebViewActivity extends BaseTwoActivity {
    private Toolbar mToolbar;
    private WebView mWebView;

    /**
     * The extras are keyed "title" and "url". onCreate reads exactly these keys, so any rename
     * must change both places.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        mToolbar.setTitle(getIntent().getStringExtra("title"));
        // The back arrow that initView sets only finishes this activity.
        mToolbar.setNavigationOnClickListener(v -> finish());
        // Links open inside this screen instead of an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        // The page loads only after the WebViewClient is set, so links followed from the first
        // page already stay in this view.
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    private void initView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mToolbar = new Toolbar(this);
        // getColor(int) takes the color resource from the app theme's resources; the title color
        // is fixed white so it reads on that background.
        mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        root.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mWebView = new WebView(this);
        // Height 0 with weight 1 makes the web view take all the height the toolbar leaves below
        // it.
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
