/*
 * Guides the user through three voice recordings, uploads each one, then registers a voiceprint
 * from the three returned file ids and closes after a short countdown dialog. The custom record
 * button starts the shared recorder on a long press and stops it on release or cancel. The
 * recorder listener installed in onResume uploads each finished file unless the gesture was a
 * cancel. The statue counter links the steps: it indexes fileids, selects the hint text and step
 * indicators in initStatue, and starts toregister when it reaches three. A non-empty "username"
 * extra registers that named user, otherwise the master voiceprint is registered; the "isregst"
 * extra is passed through to either call.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderListener;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCNetImpl;
import com.lansalia.vprcjavasdk.VPRCSDK;
import com.lansalia.vprcjavasdk.VPRCSDKImpl;

import java.io.File;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    private lvyin mRecordButton;
    /**
     * Offset for the step indicators in initStatue: at -1 the first indicator is lit from step 0,
     * the second from step 1 and the third from step 2.
     */
    int activeStep = -1;
    private Toolbar mToolbar;
    private TextView mT1;
    private TextView mT2;
    private TextView mT3;
    private Dialog dialog;
    private TextView mRegisterhint;
    private TextView countdownText;
    private Timer timer;
    /**
     * Seconds shown in the success dialog; set to 3 in showDaojishi and decremented on the main
     * thread once per timer tick.
     */
    private int countdown;
    private TextView mTitletext;

    /**
     * Holds the file id returned by each upload, indexed by the step it was recorded in;
     * toregister sends all three together.
     */
    public String[] fileids = new String[3];
    private Recorder audioRecorder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        initView();
        mToolbar.setNavigationOnClickListener(view->finish());
        audioRecorder = Recorder.getInstance(this);
        // The gestures only start or stop the shared recorder and record whether the take was
        // cancelled; the upload happens later, in the recorder listener's onRecordEnd.
        mRecordButton.setListenter(new lvyin.WatchViewListenter() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onLongtap() {
                isCancel = false;
                audioRecorder.startRecorder();
            }

            @Override
            public void onMoveCancel() {
                isCancel = true;
                audioRecorder.stopRecorder();
            }

            @Override
            public void onMoveUp() {
                isCancel = false;
                audioRecorder.stopRecorder();
            }
        });
        // A non-empty "username" extra means a named user is being enrolled; toregister repeats
        // the same check to choose regiseter over registerMaster.
        if(getIntent()!=null&&getIntent().getExtras()!=null&&getIntent().getExtras().getString("username","").length()>0){
            mTitletext.setText( getResources().getString(R.string.title_recongnize3));

        }
        else {
            mTitletext.setText( getResources().getString(R.string.title_sure3));
        }
        if(getIntent()!=null&&getIntent().getExtras()!=null&&getIntent().getExtras().getBoolean("isregst")){
            isregst=getIntent().getExtras().getBoolean("isregst");
        }
        else {
            isregst=false;
        }
        // Draws step 0's hint and indicators, since statue starts at 0.
        initStatue();
    }
    /**
     * Called only before registerMaster, so only the master registration sets this recognition
     * parameter on the shared SDK instance first.
     */
    private void dingzhi(){
        VPRCSDKImpl.getInstance().asrtemP=new VPRCSDKImpl.AsrtemP(false,"model_asr_number",true);
    }
    /**
     * Set by the button gestures and read by the recorder callbacks: when true, a finished
     * recording is not uploaded and recorder errors are not shown.
     */
    private boolean isCancel;


    boolean isregst =false;
    @Override
    protected void onResume() {
        super.onResume();
        // Installed on the singleton recorder at each resume, so this activity's callbacks are in
        // place whenever it is in the foreground.
        audioRecorder.setRecorderListener(new RecorderListener() {
            @Override
            public void onRecordStart() {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordStart");
            }

            @Override
            public void onAudioError(int code, String message) {
                Logger.e("RegisterActivity", "AudioRecorderListener onAudioError");
                if (!isCancel) {
                    mRecordButton.showerrorText(getErrorcode(code));

                }
            }

            @Override
            public void onVolumeChange(double volume) {
                Logger.i("RegisterActivity", "AudioRecorderListener onVolumeChange" + volume);
            }

            @Override
            public void onRecordEnd(String filepath) {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordEnd" + filepath);
                if (!isCancel) {
                    // A recording is uploaded only while the button reports a text to read.
                    if (mRecordButton != null && mRecordButton.getReadText() != null) {
                        VPRCSDK.getInstance().VPRCSdkVoiceprintUploadvad(new File(filepath), new Response() {
                            @Override
                            public void response(String json, Throwable throwable) {
                                Logger.e("statues",statue+"");
                                if(throwable==null){
                                    try {
                                        // statue can stand at 3 after a successful registration,
                                        // since only dealError resets it; a new upload then starts
                                        // a fresh round at index 0.
                                        if (statue == 3) {
                                            statue = 0;
                                        }
                                        // Takes the fileid of the first entry in "list". If the
                                        // JSON has a different shape, the catch below shows the
                                        // error, so statue does not advance and the step stays the
                                        // same.
                                        fileids[statue] = new JSONObject(json).getJSONArray("list").getJSONObject(0).getString("fileid");
                                        // Example: the second upload stores into fileids[1],
                                        // statue becomes 2 and the third step's hint is shown; the
                                        // third upload raises it to 3 and starts registration.
                                        statue++;
                                        if(statue==3){
                                            toregister();
                                        }
                                        else{
                                            mRecordButton.setProgress(100);
                                            initStatue();

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mRecordButton.showerrorText(e.getMessage());
                                    }

                                }
                                else {
                                    // A timeout is recognised by comparing the message text with
                                    // this screen's localized network_timeout string.
                                    // Any other error shows its message on the button.
                                    if(getString(R.string.network_timeout).equals(throwable.getMessage())){
                                        mRecordButton.showerrorText(null);
                                        showNetworkTimeoutDialog();
                                    }
                                    else {
                                        mRecordButton.showerrorText(throwable.getMessage());
                                    }


                                }

                            }
                        }, VPRCSDK.getInstance().getConfig().getModeltype(), "0", progress -> {
                                // During the last recording's upload the bar fills only to half,
                                // e.g. 80 percent uploaded shows 40, and the registration response
                                // then sets it to 100.
                                if((statue+1 )>=3){
                                    mRecordButton.setProgress(progress/2);

                                }
                                else {
                                    mRecordButton.setProgress(progress);

                                }
                        });
                        mRecordButton.showProgress();


                    }
                }
            }

            @Override
            public void onRecordFrame(byte[] frame) {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordFrame" + frame.length);
            }
        });

    }

    /**
     * Number of recordings uploaded in the current round, from 0 to 3; also the next fileids slot
     * and the step shown on screen.
     */
    private int statue=0;
    /**
     * Handles a failed registration by restarting the whole round from step one, so all three
     * recordings must be made again. An MThrowable whose hint contains the fixed phrase checked
     * below shows hint_asvcheck_failed instead of the raw message.
     */
    private void dealError(Throwable throwable){
        if(throwable==null) return;
        statue=0;
        initStatue();
        if(throwable instanceof MThrowable) {
            MThrowable me=(MThrowable)throwable;
            if(me.getHint()!=null&&me.getHint().contains("活体检测失败"))
            {
                mRecordButton.post(()->mRecordButton.showerrorText(getString(R.string.hint_asvcheck_failed)));

                return;
            }
        }

        if(getString(R.string.network_timeout).equals(throwable.getMessage())){
            mRecordButton.showerrorText(null);
            showNetworkTimeoutDialog();
        }
        else {
            mRecordButton.showerrorText(throwable.getMessage());
        }

    }

    private void toregister() {
        // Adds the device model to the SDK's shared extra parameters before either registration
        // request.
        VPRCNetImpl.otherParams.put("phone_type",Build.MODEL);
        if(getIntent()!=null&&getIntent().getExtras()!=null&&getIntent().getExtras().getString("username","").length()>0){
            // Sends the three upload ids with the recorder's sample rate; isregst comes from the
            // launching intent.
            VPRCSDK.getInstance().regiseter(getIntent().getExtras().getString("username",""), audioRecorder.getRecorderConfig().getSampleFreq(), Arrays.asList(fileids), new Response() {
                @Override
                public void response(String s, Throwable throwable) {
                    // Completes the bar left at half by the last upload, before success or failure
                    // is handled.
                    mRecordButton.setProgress(100);

                    if(throwable==null){

                       T.showShort(getString(R.string.toat_registersuccess));
                       showDaojishi();
                    }
                    else {
                        dealError(throwable);
                    }
                }
            },isregst);

        }
        else {
            dingzhi();
            VPRCSDK.getInstance().registerMaster( audioRecorder.getRecorderConfig().getSampleFreq(), Arrays.asList(fileids), new Response() {
                @Override
                public void response(String s, Throwable throwable) {
                    mRecordButton.setProgress(100);

                    if(throwable==null){

                        T.showShort(getString(R.string.toat_registersuccess));
                        showDaojishi();
                    }
                    else {
                        dealError(throwable);
                    }
                }
            },isregst);
        }
    }

    /**
     * Shows the success dialog with a countdown and closes the screen when it runs out. The dialog
     * is built once and reused. Ticks run every 1000 ms from the start and are posted to the main
     * thread. With countdown starting at 3 the text shows 3, 2, 1, 0, and end runs on the 0 tick,
     * about three seconds after showing. Cancelling the dialog, including a touch outside it, also
     * calls end.
     */
    private void showDaojishi() {
        if(dialog==null) {
            dialog = createDialog(this);
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());

        dialog.show();
        Display display = getWindowManager().getDefaultDisplay();
        // The width is applied after show and set to 80 percent of the display width, e.g. 864 px
        // on a 1080 px wide display.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.setOnCancelListener(dialogInterface -> end());
        dialog.setCanceledOnTouchOutside(true);

        lp.width = (int)(display.getWidth()*0.8); //设置宽度为屏幕的0.8

        dialog.getWindow().setAttributes(lp); //设置生效

        dialog.getWindow().setAttributes(lp);
        countdown=3;
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                    countdownText.post(()-> {
                        countdownText.setText(String.format(getString(R.string.ssss),countdown+""));
                        if(countdown<=0){
                            end();
                        }
                        countdown--;
                    });
            }}, 0, 1000);
    }

    /**
     * Every branch returns "model_number"; the first-language check compares the app language with
     * the tag of the first entry in LanguageActivity.supportlanguage.
     */
    public String getModelType() {
        String mResultNumber;
        boolean isFirstLanguage = App.getApp().getLanguage().equals(((LanguageActivity.language) LanguageActivity.supportlanguage.get(0)).tag);
        if(statue==0) {
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("username", "").length() > 0) {
                mResultNumber = "model_number";
            } else {
                if (isFirstLanguage) {
                    mResultNumber = "model_number";
                } else {
                    mResultNumber = "model_number";
                }
            }
        }
        else {
            mResultNumber = "model_number";
        }
        return mResultNumber;
    }

    /**
     * Also stores the inflated countdown label in countdownText, which the timer in showDaojishi
     * writes to, so the dialog must exist before the timer starts. Tapping the label ends the
     * screen at once.
     */
    public Dialog createDialog(Context context)
    {
        // 创建LayoutInflater
        LayoutInflater factory = LayoutInflater.from(context);
        View dialogLayout = factory.inflate(R.layout.registerdialog, null);
        countdownText = dialogLayout.findViewById(R.id.ssss);
        countdownText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                end();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        dialog=builder.create();
        return  dialog;
    }

    /**
     * Reached from the countdown dialog, its cancel or its timer. The timer is created in
     * showDaojishi right after the dialog is shown. The dialog is closed before the activity
     * finishes, so its window does not outlive the activity.
     */
    private void end() {
        audioRecorder.onDestory();
        timer.cancel();
        dialog.dismiss();
        // Reached only after a successful registration, so the launching screen gets RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * Brings the screen in line with statue. The modulo keeps the index within the three hint
     * texts, so a statue of 3 shows step one again. Example: statue 1 enables the first two step
     * indicators, disables the third and shows the second hint.
     */
    private void initStatue() {
        statue %= 3;
        String[] texts = new String[]{getString(R.string.hint_registerhint1), getString(R.string.hint_registerhint2), getString(R.string.hint_registerhint3)};
        if (statue > activeStep) {
            mT1.setEnabled(true);
        } else {
            mT1.setEnabled(false);
        }
        if (statue > activeStep+1) {
            mT2.setEnabled(true);
        } else {
            mT2.setEnabled(false);
        }
        if (statue > activeStep+2) {
            mT3.setEnabled(true);
        } else {
            mT3.setEnabled(false);
        }
        mRegisterhint.setText(texts[statue]);
        // Passes the step number counted from 1, together with the record button.
        Gettextmodel.getTextModel(getApplicationContext(),1,statue+1,mRecordButton);
        getModelType();

    }

    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mT1 = findViewById(R.id.t1);
        mT2 = findViewById(R.id.t2);
        mT3 = findViewById(R.id.t3);
        mRegisterhint = findViewById(R.id.registerhint);
        mRecordButton = (lvyin) findViewById(R.id.lvyin);
        mTitletext = findViewById(R.id.titletext);
    }
}
