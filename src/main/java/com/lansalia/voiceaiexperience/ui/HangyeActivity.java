/*
 * Live speech-to-text screen for one of three topics, chosen by the "tag" intent extra. Pressing
 * the Lvyin_Hangye control opens an ASRSDK session, and only after it opens does the recorder
 * start. Recorder frames are sent to the session while asrStarted is true, and recognised text is
 * written into mShow. Releasing the control stops recording and releases the session. The recorder
 * listener is attached in onResume, so frames are only forwarded while that listener is in place.
 */
package com.lansalia.voiceaiexperience.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import com.lansalia.asrsdk.ASRConfig;
import com.lansalia.asrsdk.ASRSDK;
import com.lansalia.asrsdk.ASR_Result;
import com.lansalia.asrsdk.DefaultHandlerMessage;
import com.lansalia.asrsdk.DefaultHandlerMessageCallback;
import com.lansalia.asrsdk.StatueResponse;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.customview.widget.Lvyin_Hangye;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderListener;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.VPRCSDK;

import java.util.List;

public class HangyeActivity extends BaseActivity

{
    public static final String DIANLI = "dianli", TONGYONG = "tongyong", YILIAO = "yiliao";
    /**
     * Falls back to the first topic when the intent carries no extras, since initStatue swallows
     * the resulting exception.
     */
    String tag = DIANLI;
    private Toolbar mToolbar;
    private TextView mTitletext, mShow, mClear, mCopy;
    private Lvyin_Hangye mLvyin;
    private Recorder audioRecorder;
    /**
     * Shared between the ASR start callback, onUp and the recorder frame listener. It is written
     * only in the start callback.
     */
    private boolean asrStarted;
    private static final String TAG = HangyeActivity.class.getName();

    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hangye);
        initView();
        mToolbar.setNavigationOnClickListener(v -> finish());
        initStatue();
        audioRecorder = Recorder.getInstance(this);
        audioRecorder.getRecorderConfig().setTimeControl(false);
        // The ASR config takes the recorder's sample frequency, so the session is told the same
        // rate that the frames sent in onRecordFrame are recorded at.
        ASRConfig asrConfig = new ASRConfig(VPRCSDK.getInstance(),"model_asr_power",audioRecorder.getRecorderConfig().getSampleFreq());



        ASRSDK.getInstance().setHandleMessageCallback(new DefaultHandlerMessage(new DefaultHandlerMessageCallback() {
            @Override
            public void onRealTime(ASR_Result asrResult) {
                // The third argument is true when the result is final or ends a section, so
                // dealTextView can tell settled text from partial text.
                ASRSDK.dealTextView(mShow,asrResult.getContent(),asrResult.isIsfinal()||asrResult.isEndofsection());
            }

            @Override
            public void onSection(List<ASR_Result> list) {
                Log.i(TAG,list.toString()+list.size());
            }
        },true));
        ASRSDK.getInstance().setStatueResponse(new StatueResponse() {
            @Override
            public void onOpened() {
                Log.i(TAG,"onOpened");
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG,"onClose");
            }

            @Override
            public void onError(Exception e) {
                Log.i(TAG,"onError");
            }

            @Override
            public void onRecovering() {
                Log.i(TAG,"onRecovering");
            }
        });
        // With no VPRCSDK users, the control is put into its error state with an error text.
        // Otherwise any earlier error state is cleared.
        if (VPRCSDK.getInstance().getUsers() == null) {

            mLvyin.showerrorText(getResources().getString(R.string.error_notinit));
            mLvyin.setError(true);
        } else {
            mLvyin.setError(false);
        }
       
        mLvyin.setListenter(new Lvyin_Hangye.WatchViewListenter_H() {
            @Override
            public void onPrepare() {
            }

            @Override
            public void onDown() {
                
                Log.e(TAG, "ondown");
                // Recording starts only after the ASR session opens. asrStarted records that success
                // and gates both frame sending and the stop in onUp. A session that opens after the
                // button was tapped off is ended instead.
                ASRSDK.getInstance().start(asrConfig,(s, throwable) -> {
                    if(throwable==null&&mLvyin.getStatue()==0){
                        ASRSDK.getInstance().release();
                    }else if(throwable==null){
                        asrStarted = true;
                        mLvyin.setError(false);
                        audioRecorder.startRecorder();
                    }else{
                        // On failure the flag is cleared, so onUp and onRecordFrame skip the stop
                        // and send steps for this press.
                        asrStarted = false;
                        if(throwable instanceof MThrowable){
                            ((MThrowable)throwable).setErrmsgid("500");
                        }
                        mLvyin.setError(true);
                        mLvyin.showerrorText(getString(R.string.hint_noinitasr));
                    }
                });
               
            }

            @Override
            public void onLongtap() {

            }

            @Override
            public void onMoveUp() {

            }

            @Override
            public void onUp() {
                // Nothing is stopped if no session opened for this press. The appended newline
                // makes the next session's text start on a fresh line.
                if (asrStarted) {
                    audioRecorder.stopRecorder();
                    mShow.setText(mShow.getText()+"\n");
                    ASRSDK.getInstance().release();

                }

            }

            @Override
            public void onMoveCancel() {

            }
        });
        mLvyin.setReadText("");



    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases any session still open when the screen is destroyed, for example if it closes
        // while the control is held down.
        ASRSDK.getInstance().release();
    }

    @Override
    protected void onResume() {
        super.onResume();

        audioRecorder.setRecorderListener(new RecorderListener() {
            @Override
            public void onVolumeChange(double volume) {
                
            }

            @Override
            public void onRecordStart() {
                // The clear button is disabled from record start through each frame, and is
                // enabled again on record end or on an audio error. This prevents the text from
                // being cleared while it is still being filled.
                mClear.setEnabled(false);
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordStart");
            }

            @Override
            public void onRecordEnd(String localurl) {

                Logger.i("RegisterActivity", "AudioRecorderListener onRecordEnd" + localurl);
                mClear.setEnabled(true);

            }

            @Override
            public void onRecordFrame(byte[] buffer) {
                if(asrStarted){
                    ASRSDK.getInstance().send(buffer);
                }
                mClear.setEnabled(false);

            }

            @Override
            public void onAudioError(int errorCode, String errorMessage) {
                Logger.e("RegisterActivity", "AudioRecorderListener onAudioError");
                // The recorder error code is turned into a message by getErrorcode and shown on
                // the control.
                mLvyin.showerrorText(getErrorcode(errorCode));
                
                mClear.setEnabled(true);

            }
        });

    }


    private void initStatue() {


        // If there are no extras, getExtras() returns null and the exception is caught, keeping
        // DIANLI. If extras exist but lack "tag", getString returns null, so no title matches and
        // none is set.
        try {
            tag = getIntent().getExtras().getString("tag");
        } catch (Exception e) {

        }

        if (DIANLI.equals(tag)) {
            mTitletext.setText(R.string.title_dianli);
        } else if (TONGYONG.equals(tag)) {
            mTitletext.setText(R.string.title_tongyong);
        } else if (YILIAO.equals(tag)) {
            mTitletext.setText(R.string.title_yiliao);
        }


        mClear.setOnClickListener(v -> {
            mShow.setText("");

        });
        mCopy.setOnClickListener(v -> {
            // The shown text is trimmed before being copied, and the toast confirms the copy.
            CodeActivity.copyClipdata(this, mShow.getText().toString().trim());
            T.showToast(getString(R.string.copyed));

        });


    }

    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mTitletext = findViewById(R.id.titletext);
        mShow = findViewById(R.id.show);
        mClear = findViewById(R.id.clear);
        mCopy = findViewById(R.id.copy);
        mLvyin = findViewById(R.id.lvyin);
    }

}
