/*
 * Shows the common layout with a toolbar whose back arrow finishes the activity. The title text
 * view is looked up but not changed here.
 */
package com.lansalia.voiceaiexperience.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;

public class SuperSettingActivity extends BaseTwoActivity
{
    private TextView mTitletext;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common);
        initView();

        mToolbar.setNavigationOnClickListener(v ->
        {
            finish();
        });
    }

    private void initView()
    {
        mTitletext = findViewById(R.id.titletext);
        mToolbar = findViewById(R.id.toolbar);
    }
}
