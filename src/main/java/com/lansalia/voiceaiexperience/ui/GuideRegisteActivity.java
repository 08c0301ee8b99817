/*
 * Shows a guide screen whose button opens RegisterActivity for result 1232. Whatever result comes
 * back is forwarded to this activity's caller, and the screen closes. The toolbar back button
 * closes it without setting a result.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ImageView;

import com.lansalia.voiceaiexperience.R;

public class GuideRegisteActivity extends BaseTwoActivity
{


    private Toolbar mToolbar;
    private ImageView mCenter;
    private Button mToregister;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guideregister);
        initView();
        mToolbar.setNavigationOnClickListener(v -> finish());
        mToregister.setOnClickListener(v -> {
            startActivityForResult(new Intent(this, RegisterActivity.class), 1232);
        });
    }

    private void initView()
    {
        mToolbar = findViewById(R.id.toolbar);
        mCenter = findViewById(R.id.center);
        mToregister = findViewById(R.id.toregister);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code and result code is copied as this activity's own result, so the caller
        // sees RegisterActivity's outcome as if this screen had produced it.
        this.setResult(resultCode);
        finish();
    }

}
