/*
 * Shows the device's activation code, its expiry date and the device unique code, all read from
 * DevConst, and lets the user copy them. The register button builds a three-line text of code, raw
 * expiry time and unique code. It puts that text on the clipboard through copyClipdata, which also
 * shows a short preview in a toast.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.model.DevConst;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CodeActivity extends BaseTwoActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private TextView mMycode;
    private TextView mMyextime;
    private TextView mTtxtunicode;
    private TextView mMyuniquecode;
    private Button mToregister;
    private RelativeLayout mLanguagelay;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.code);
        initView();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        DevConst dc = new DevConst();
        mMycode.setText(dc.getCode(this));


        // 利用两个SimpleDateFormat格式化时间字符串
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy/MM/dd");
        // Only the first 19 characters are parsed, which matches the length of the "yyyy-MM-dd
        // HH:mm:ss" pattern, so trailing fractional seconds are dropped. The result is shown as
        // yyyy/MM/dd. A null, a shorter value or a parse failure leaves the field as laid out.
        String extime = dc.getEXTime(this);
        if(extime != null && extime.length()>=19){
            extime = extime.substring(0,19);
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                mMyextime.setText(outputFormat.format(inputFormat.parse(extime)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        mMyuniquecode.setText(dc.getDeviceUniqueCode(this));
    }

    private void initView() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mMycode = (TextView) findViewById(R.id.mycode);
        mMyextime = (TextView) findViewById(R.id.myextime);
        mTtxtunicode = (TextView) findViewById(R.id.ttxtunicode);
        mMyuniquecode = (TextView) findViewById(R.id.myuniquecode);
        mToregister = (Button) findViewById(R.id.toregister);
        mToregister.setOnClickListener(this);
        mLanguagelay = (RelativeLayout) findViewById(R.id.languagelay);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toregister){
            String copytext = getCopyText();
            copyClipdata(this,copytext);
        }
    }

    private String getCopyText() {
        DevConst dc = new DevConst();
        String copytext = "";
        copytext = copytext +dc.getCode(this)+"\n";
        // The copied text holds the raw expiry string, not the reformatted date on screen. A null
        // value is appended as the text "null".
        copytext = copytext +dc.getEXTime(this)+"\n";
        copytext = copytext +dc.getDeviceUniqueCode(this);
        return copytext;
    }
    /**
     * 复制文本
     *
     * @param copytext
     */
    public static String copyClipdata(Context context, String copytext) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", copytext));
        String text = copytext;
        if (copytext.length() > 100) {
            text = copytext.substring(0, 100) + "...";
        }
        T.showShort("已经复制：" + text);
        return text;
    }
}
