/*
 * Collects an activation code, checks it locally, then sends it with the device IMEI and group
 * name to an authorization service. lanjie does the network work. On success it stores the
 * returned add time, expiry time, use count and the code in the "init" preferences. It then starts
 * a second authorization call, and if that call fails with a nonzero error id, the user is sent
 * back to this screen. The screen's own callback re-enables the button. On success it opens the
 * guide when this is the only tracked activity, sets RESULT_OK and finishes.
 */
package com.lansalia.voiceaiexperience.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.data.DataConfig;
import com.lansalia.voiceaiexperience.utils.GroupUtils;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.Response;
import com.voiceaitech.authcenter.ActivityUtil;
import com.voiceaitech.authcenter.AuthCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthCenterActivity extends BaseTwoActivity implements View.OnClickListener {
    private TextView mTitle;
    private TextView mHint;
    private EditText mEdit;
    private TextView mErrortext;
    private Button mSure;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authcenter);
        initView();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.title);
        mHint = (TextView) findViewById(R.id.hint);
        mEdit = (EditText) findViewById(R.id.edit);
        mErrortext = (TextView) findViewById(R.id.errortext);
        mErrortext.setVisibility(View.INVISIBLE);
        mSure = (Button) findViewById(R.id.sure);
        mSure.setOnClickListener(this);
        mEdit.requestFocus();
    }
    private void auto(){
    }
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.sure){
            if(feikong()){
                // The button is disabled while the request runs so repeated taps cannot send it
                // again. The callback re-enables it first, for both success and failure.
                mSure.setEnabled(false);
                AuthCenterActivity.lanjie(this, mEdit.getText().toString(), new Response() {
                    @Override
                    public void response(String result, Throwable e) {
                        mSure.setEnabled(true);
                        if(e == null){
                            T.showToast(getString(R.string.toast_jihuosuccess));
                            // A tracked-activity count of one or less means nothing lies beneath
                            // this screen, so the guide is started before finish to give the user
                            // a screen to land on.
                            if(ActivityUtil.getInstance().activities.size()<=1){
                                Intent it = new Intent(AuthCenterActivity.this, GuideActivity.class);
                                startActivity(it);
                            }
                            setResult(RESULT_OK);
                            finish();
                        }else{
                            showerrorText(e.getMessage());
                        }
                    }
                });
            }
        }
    }

    @SuppressLint("WrongConstant")
    public static void lanjie(Context baseActivity, String s, Response response) {
        AuthCenter.getInstance().authDeviceid(DataConfig.getURL(), App.getApp().getIMEI(),
                s, // input
                "sdk", GroupUtils.getGroupName(baseActivity),
                new Response() {
            @Override
            public void response(String result, Throwable e) {
                if(e == null){
                    String expireTime = "";
                    String addtime = "";
                    String usecount = "";
                    try{
                        // The result is read first as an array whose first element holds all three
                        // fields. If that fails, it is read as a single object that supplies only
                        // expireTime. Any field not found stays an empty string and is stored that
                        // way.
                        JSONArray jsonArray = new JSONArray(result);
                        JSONObject jsonObject = jsonArray.getJSONObject(0);
                        addtime = jsonObject.getString("addtime");
                        expireTime = jsonObject.getString("expireTime");
                        usecount = jsonObject.getString("usecount");}catch (JSONException e1) {
                        try {
                            JSONObject jsonObject2  = new JSONObject(result);
                            expireTime = jsonObject2.getString("expireTime");
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Each key gets its own edit and a synchronous commit, in this order: add
                    // time, expiry time, use count, then the entered code.
                    baseActivity.getSharedPreferences("init",Context.MODE_APPEND).edit().putString("authcode_addtime",addtime).commit();
                    baseActivity.getSharedPreferences("init",Context.MODE_APPEND).edit().putString("authcode_expirytime",expireTime).commit();
                    baseActivity.getSharedPreferences("init",Context.MODE_APPEND).edit().putString("authcode_usecount",usecount).commit();
                    baseActivity.getSharedPreferences("init",Context.MODE_APPEND).edit().putString("authcode",s).commit();
                    String serverurl = "https://auth.example:8074";
                    AuthCenter.getInstance().authDeviceidXH(serverurl, App.getApp().getIMEI(),
                            s, // input
                            "er", GroupUtils.getGroupName(baseActivity),
                            new Response() {
                        @Override
                        public void response(String errorresult, Throwable e) {
                            // Only MThrowable errors are examined. A null or "0" error id counts
                            // as no problem. Any other id restarts this screen from the current
                            // activity and shows the message in a toast.
                            if(e !=null && e instanceof MThrowable){
                                MThrowable th = (MThrowable) e;
                                if(th.getErrmsgid() == null || th.getErrmsgid().equals("0")){

                                }else {
                                    Intent intent = new Intent(ActivityUtil.getInstance().getCurrentact(), AuthCenterActivity.class);
                                    ActivityUtil.getInstance().finishToStartActivity(ActivityUtil.getInstance().getCurrentact(), intent);
                                    T.showToast(e.getMessage());
                                }
                            }
                        }
                    });
                }
                response.response(result, e);
            }
        });
    }
    /**
     * Shows the message, then hides it again after 3000 ms. INVISIBLE keeps the view's space, so
     * the layout does not jump.
     */
    private void showerrorText(String message) {
        mErrortext.setVisibility(View.VISIBLE);
        mErrortext.setText(message);
        mErrortext.postDelayed(new Runnable() {
            @Override
            public void run() {
                mErrortext.setVisibility(View.INVISIBLE);
            }
        },3000);
    }


    /**
     * All whitespace is removed and written back into the field first, so the user sees the
     * cleaned code. For example, "ab 12 34" becomes "ab1234" (6 characters) and passes. "ab 12"
     * becomes 4 characters and gets the format error. An empty field gets the missing-code
     * message.
     */
    private boolean feikong() {
        mEdit.setText(mEdit.getText().toString().replaceAll("\\s*",""));
        if (mEdit.getText().toString().length() < 1) {
            showerrorText(getString(R.string.toast_nullyaoqingma));
            return false;
        }else if (mEdit.getText().toString().length() < 6) {
            showerrorText(getString(R.string.hint_errorformatcode));
            return false;
        }
        return true;
    }

}
