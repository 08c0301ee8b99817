/*
 * Offers two ways forward from the shebao layout. The toolbar back arrow closes the screen. One
 * button opens RegisterActivity for a result, with the boolean extra "isregst" set to true and
 * request code 12. The other button opens SheBaoActivity2 for voice verification. The name, sex
 * and id text views are only looked up here, and this code never fills them.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;

public class SheBaoActivity extends BaseTwoActivity
{
    private Toolbar mToolbar;
    private TextView mTitletext;
    private TextView mRegisterhint;
    private TextView mName;
    private TextView mSex;
    private TextView mId;
    private Button mReregister;
    private Button mToregister;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shebao);
        // initView must run before the listeners below are attached, because it assigns every view
        // field they use; until then those fields are null.
        initView();

        mToolbar.setNavigationOnClickListener(v -> {finish();});

        mReregister.setOnClickListener((view) ->
        {
            Intent intent = new Intent(SheBaoActivity.this, RegisterActivity.class);
            intent.putExtra("isregst", true);
            startActivityForResult(intent, 12);
        });

        mToregister.setOnClickListener((view) ->
        {
            startActivity(new Intent(SheBaoActivity.this, SheBaoActivity2.class));
        });
    }

    private void initView()
    {
        mToolbar = findViewById(R.id.toolbar);
        mTitletext = findViewById(R.id.titletext);
        mRegisterhint = findViewById(R.id.registerhint);
        mName = findViewById(R.id.name);
        mSex = findViewById(R.id.sex);
        mId = findViewById(R.id.id);
        mReregister = findViewById(R.id.reregister);
        mToregister = findViewById(R.id.toregister);
    }
}
