/*
 * Records a voice sample while the user holds the lvyin widget, uploads it, verifies it against
 * the registered voiceprints and opens ResultActivity with the outcome. A long tap starts the
 * recorder, and lifting or cancelling stops it; a cancel sets isCancel, so the recording is
 * neither uploaded nor reported as an error. The end of a recording triggers the upload, whose
 * returned file id goes into fileids for toSure, which calls verifyAll. The verify result is read
 * in one of two ways, chosen by Config.productmode. Returning from ResultActivity reruns initv,
 * which reloads the text model into the widget.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderListener;
import com.lansalia.vprcjavasdk.CloudeUser;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCNetImpl;
import com.lansalia.vprcjavasdk.VPRCSDK;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SWRecongnize2Activity extends BaseActivity {
    private Toolbar mToolbar;
    private TextView mRegisterhint;
    private lvyin mLvyin;
    private TextView mTitletext;
    private Recorder audioRecorder;
    /**
     * Single-slot holder for the file id returned by the upload; toSure passes it to verifyAll
     * through Arrays.asList, so verification always sends exactly one id.
     */
    private String [] fileids=new String[1];
    /**
     * Set to true only by onMoveCancel and checked in onAudioError and onRecordEnd, so a cancelled
     * recording shows no error and is not uploaded.
     */
    private boolean isCancel;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swsure);
        initView();
        mTitletext.setText(getResources().getString(R.string.title_recongnize2));
        mToolbar.setNavigationOnClickListener(view->finish());
        // The recorder is fetched here, but its listener is attached in onResume, which runs after
        // onCreate has assigned audioRecorder.
        audioRecorder = Recorder.getInstance(this);
        mLvyin.setListenter(new lvyin.WatchViewListenter() {
            @Override
            public void onLongtap() {
                // Cleared at the start of each gesture so that a cancel from the previous
                // recording does not suppress this one.
                isCancel=false;
                audioRecorder.startRecorder();
            }

            @Override
            public void onMoveUp() {
                isCancel=false;
                audioRecorder.stopRecorder();
            }

            @Override
            public void onPrepare() {

            }

            @Override
            public void onMoveCancel() {
                isCancel=true;
                audioRecorder.stopRecorder();
            }
        });
        initv();
    }

    @Override
    protected void onResume() {
        super.onResume();
            // Attached on every resume, so the listener is in place again whenever the screen
            // returns to the foreground.
            audioRecorder.setRecorderListener(new RecorderListener() {
                @Override
                public void onRecordStart() {
                    Logger.i("RegisterActivity", "AudioRecorderListener onRecordStart");
                }

                @Override
                public void onAudioError(int errorCode, String errorMsg) {
                    Logger.e("RegisterActivity", "AudioRecorderListener onAudioError");
                    if(!isCancel){
                        mLvyin.showerrorText(getErrorcode(errorCode));
                    }
                }

                @Override
                public void onVolumeChange(double volume) {
                    Logger.i("RegisterActivity", "AudioRecorderListener onVolumeChange" + volume);
                }

                @Override
                public void onRecordEnd(String filename) {
                    Logger.i("RegisterActivity", "AudioRecorderListener onRecordEnd" + filename);
                    if(!isCancel){
                        // Upload arguments are the model type from the SDK config, "1", and a
                        // progress callback. The callback scales with integer math so the upload
                        // fills at most 80% of the bar (100 gives 80, 37 gives 29), and toSure's
                        // callback later sets 100.
                        VPRCSDK.getInstance().VPRCSdkVoiceprintUploadvad(new File(filename), new Response() {
                            @Override
                            public void response(String result, Throwable throwable) {
                                if(throwable==null){
                                   try{
                                       JSONObject object=new JSONObject(result);
                                       // Only the first entry of "list" is used. If the JSON has
                                       // no such entry, the exception is shown as an error and
                                       // toSure is not called.
                                       fileids[0]=object.getJSONArray("list").getJSONObject(0).getString("fileid");
                                       toSure();
                                   }catch (JSONException e){
                                       e.printStackTrace();
                                       mLvyin.showerrorText(e.getMessage());
                                   }

                                }else{
                                    // A timeout is recognised only by exact text equality with the
                                    // network_timeout string from this screen's
                                    // resources. Any other message is shown as error text.
                                    if(getString(R.string.network_timeout).equals(throwable.getMessage())){
                                        mLvyin.showerrorText(null);
                                        showNetworkTimeoutDialog();
                                    }else{
                                        mLvyin.showerrorText(throwable.getMessage());
                                    }
                                }
                            }
                        }, VPRCSDK.getInstance().getConfig().getModeltype(),"1", progress -> mLvyin.setProgress(progress*4/5));
                        // Runs right after the upload is started, without waiting for its
                        // response.
                        mLvyin.showProgress();
                    }

                }

                @Override
                public void onRecordFrame(byte[] bytes) {
                    Logger.i("RegisterActivity", "AudioRecorderListener onRecordFrame" + bytes.length);
                }
            });

    }
    /**
     * Reloads the text model into the widget with the arguments 2 and 0; also called after any
     * activity returns.
     */
    private void initv(){
        Gettextmodel.getTextModel(getApplicationContext(),2,0,mLvyin);
    }
    /**
     * Returns "model_short_cn_dnn" when the app language equals the tag of the first entry in
     * LanguageActivity.supportlanguage, otherwise "model_number".
     */
    private String getModelType(){
        return App.getApp().getLanguage().equals(((LanguageActivity.language) LanguageActivity.supportlanguage.get(0)).tag) ? "model_short_cn_dnn" : "model_number";
    }
    /**
     * Builds the display name from the first user only, mapping "Master" (any case) to the
     * localized master string. The trailing newline is appended and then stripped, so one user
     * yields just the name and an empty list yields "".
     */
    private String pingjie(List<CloudeUser>users){
        String result="";
        if(users.size()>0){
            String name =users.get(0).getClient_name();
                name="Master".equalsIgnoreCase(name)?getString(R.string.master):name;
                result+=(name+"\n");
        }
        if(result.length()>0){
            return result.substring(0,result.length()-1);
        }else{
            return result;
        }
    }
    private void toSure(){
        // Adds the device model under "phone_type" to the SDK's shared extra parameters before
        // verification is sent.
        VPRCNetImpl.otherParams.put("phone_type",Build.MODEL);
        // Verification uses the recorder's configured sample frequency together with the one
        // uploaded file id.
        VPRCSDK.getInstance().verifyAll(audioRecorder.getRecorderConfig().getSampleFreq(), Arrays.asList(fileids), new Response() {
            @Override
            public void response(String result, Throwable e) {
                // The bar is completed whether verification succeeded or failed.
                mLvyin.setProgress(100);
                if(e==null){
                    Intent intent = new Intent(SWRecongnize2Activity.this, ResultActivity.class);
                    /**
                     * 查看结果集
                     */
                    if (Config.productmode) {
                        if(SWSureActivity.Ispass(result)){
                            intent.putExtra("result","swrecongnize_success");
                            try{
                                    JSONObject jsonObject=new JSONObject(result);
                                    String msg= jsonObject.getJSONArray("matching_list").toString();
                                    Gson gson=new Gson();
                                    List<CloudeUser> us=gson.fromJson(msg,new TypeToken<List<CloudeUser>>(){}.getType());
                                    intent.putExtra("username",pingjie(us));
                            }catch (JSONException e1){
                                e1.printStackTrace();
                            }
                        }else{
                            intent.putExtra("result","swrecongnize_failed");
                        }
                        intent.putExtra("extra", SWSureActivity.getPrintResultStr(result));
                    } else {
                        Gson gson = new Gson();
                        List<CloudeUser> users = gson.fromJson(result, new TypeToken<List<CloudeUser>>() {
                        }.getType());
                        if (users.size() > 0) {
                            intent.putExtra("result", "swrecongnize_success");
                            intent.putExtra("username",pingjie(users));
                            T.showShort(getString(R.string.toast_access));
                        } else {
                            intent.putExtra("result", "swrecongnize_failed");
                            T.showShort(getString(R.string.toast_notpass));
                        }
                    }
                    // The launch is posted 500 ms later on the widget. onActivityResult ignores
                    // the request code 893 and just reruns initv.
                    mLvyin.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(intent,893);
                        }
                    },500);

                }else{
                    // An MThrowable whose hint contains the given text opens ResultActivity with
                    // "swrecongnize_huoti_failed" (request code 21). The return skips the generic
                    // error display below.
                    if(e instanceof MThrowable){
                        if(((MThrowable) e).getHint()!=null&&((MThrowable) e).getHint().contains("活体检测失败")){
                            Intent intent = new Intent(SWRecongnize2Activity.this, ResultActivity.class);
                            intent.putExtra("result","swrecongnize_huoti_failed");
                            mLvyin.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivityForResult(intent,21);
                                }
                            },500);
                            return;
                        }
                    }
                    // Timeout detection uses the same exact-text comparison as the upload path.
                    if(getString(R.string.network_timeout).equals(e.getMessage())){
                        mLvyin.showerrorText(null);
                        showNetworkTimeoutDialog();
                    }else{
                        mLvyin.showerrorText(e.getMessage());
                    }
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity, whatever its request or result code, reloads the text model.
        initv();
    }

    private void initView() {
        mToolbar=findViewById(R.id.toolbar);
        mRegisterhint=findViewById(R.id.registerhint);
        mLvyin=(lvyin)findViewById(R.id.lvyin);
        mTitletext=findViewById(R.id.titletext);
    }
}
