/*
 * Inflates the swsure layout and looks up its toolbar, title, hint text and lvyin widget. It
 * attaches no listeners of its own and starts no recording, so the screen only displays what the
 * layout defines.
 */
package com.lansalia.voiceaiexperience.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;

public class TestActivity extends BaseTwoActivity
{
    private lvyin lvyin;
    private Toolbar mToolbar;
    private TextView mTitletext;
    private TextView mRegisterhint;
    private lvyin mLvyin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swsure);
        initView();
    }


    private void initView()
    {
        mToolbar = findViewById(R.id.toolbar);
        mTitletext = findViewById(R.id.titletext);
        mRegisterhint = findViewById(R.id.registerhint);
        mLvyin = findViewById(R.id.lvyin);
    }
}
