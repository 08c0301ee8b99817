/*
 * Streams microphone audio to a streaming recognizer and shows the running transcript in a
 * scrolling text view. onCreate finds the views, reads the screen kind from the intent, builds one
 * ASRConfig from the recorder's sample rate, and registers the recognizer's result and connection
 * callbacks. Pressing the hold button opens a session, and only the success callback of that call
 * starts the recorder. onResume installs the recorder listener, which forwards each frame to the
 * recognizer while asrStarted is set. The asrStarted flag is the state shared between the button
 * callbacks and the frame listener.
 */
package com.lansalia.voiceaiexperience.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lansalia.asrsdk.ASRConfig;
import com.lansalia.asrsdk.ASRSDK1;
import com.lansalia.asrsdk.ASR_Result;
import com.lansalia.asrsdk.ASR_Result1;
import com.lansalia.asrsdk.DefaultHandlerMessage1;
import com.lansalia.asrsdk.DefaultHandlerMessageCallback1;
import com.lansalia.asrsdk.StatueResponse;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.customview.widget.Lvyin_Hangye;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderListener;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.VPRCSDK;
import com.lansalia.widget.CTextView;

import java.util.List;

public class HangyeActivity1 extends BaseActivity {

    public static final String TONGYONG = "tongyong";
    public static final String YILIAO = "yiliao";
    public static final String DIANLI = "dianli";
    private static final String TAG = HangyeActivity.class.getName();
    private Toolbar mToolbar;
    private TextView mTitletext;
    private CTextView mShow;
    private ScrollView mScrollView;
    /**
     * Defaults to DIANLI. initStatue overwrites it from the intent extras. If there are no extras,
     * the exception is swallowed and DIANLI stays. If the key is missing, getString returns null
     * and no title branch matches.
     */
    String tag = DIANLI;
    private TextView mClear;
    private TextView mCopy;
    private Lvyin_Hangye mLvyin;
    private Recorder audioRecorder;
    private LinearLayout mLayout;
    /**
     * Set to true only in the success branch of start. It gates both frame forwarding in
     * onRecordFrame and the stop and release in onUp.
     */
    private boolean asrStarted;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hangye1);
        // Must run before initStatue and the listener setup, because both dereference the view
        // fields it assigns.
        initView();
        mToolbar.setNavigationOnClickListener(view -> {
            finish();
        });
        initStatue();
        audioRecorder = Recorder.getInstance(this);
        audioRecorder.getRecorderConfig().setTimeControl(false);
        // Built once and captured by the onDown lambda, so every session reuses the same model
        // name and the recorder's sample rate.
        ASRConfig asrConfig = new ASRConfig(VPRCSDK.getInstance(), "model_asr_power", audioRecorder.getRecorderConfig().getSampleFreq());
        // The clear button also calls this, together with emptying the transcript view.
        ASRSDK1.clear();

        ASRSDK1.getInstance().setHandleMessageCallback(
                new DefaultHandlerMessage1(new DefaultHandlerMessageCallback1() {

                    @Override
                    public void onRealTime(ASR_Result1 realTimeResult) {
                        // Real-time results without alternatives are dropped. The rest are handed,
                        // with the text view and its scroll view, to dealTextView, which updates
                        // the display.
                        if (realTimeResult.getAlternatives_() != null)
                            ASRSDK1.dealTextView(mShow, mScrollView, realTimeResult);
                    }


                    @Override
                    public void onSection(List<ASR_Result> protosRets) {
                        // Section results are only logged and never reach the screen.
                        Log.i(TAG, protosRets.toString() + protosRets.size());

                    }


                }, true)

        );
        ASRSDK1.getInstance().setStatueResponse(new StatueResponse() {
            @Override
            public void onOpened() {

                Log.i(TAG, "onOpened");

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.i(TAG, "onClose");
                // When the connection closes, the button goes into its error state and capture
                // stops, so no frames are recorded without a session.
                mLvyin.setError(true);
                audioRecorder.stopRecorder();
            }

            @Override
            public void onError(Exception e) {
                Log.i(TAG, "onError");
            }

            @Override
            public void onRecovering() {
                Log.i(TAG, "onRecovering");

            }
        });


        // A null user list is taken to mean the SDK is not initialised. The button then shows the
        // not-initialised text and is left in the error state.
        if (VPRCSDK.getInstance().getUsers() == null) {
            mLvyin.showerrorText(getResources().getString(R.string.error_notinit));
            mLvyin.setError(true);
        } else {
            mLvyin.setError(false);
        }
        mLvyin.setListenter(new Lvyin_Hangye.WatchViewListenter_H() {

            @Override
            public void onLongtap() {
            }

            @Override
            public void onMoveCancel() {
            }

            @Override
            public void onMoveUp() {
            }

            @Override
            public void onDown() {
                Log.e(TAG, "ondown");
                // The recorder is started only inside the success callback, so no frames are
                // captured before a session exists. On failure the recorder never starts and the
                // button shows the error. A session that opens after the button was tapped off is
                // ended instead.
                ASRSDK1.getInstance().start(asrConfig, (response, throwable) -> {
                    if (throwable == null && mLvyin.getStatue() == 0) {
                        ASRSDK1.getInstance().release();
                    } else if (throwable == null) {
                        asrStarted = true;
                        mLvyin.setError(false);
                        audioRecorder.startRecorder();

                    } else {
                        asrStarted = false;
                        if (throwable instanceof MThrowable)
                            ((MThrowable) throwable).setErrmsgid("500");
                        mLvyin.setError(true);
                        mLvyin.showerrorText(getString(R.string.hint_noinitasr));
                    }
                });

            }

            @Override
            public void onUp() {
                // Only a successfully started session is stopped here. If start failed or has not
                // answered yet, releasing the button does nothing.
                if (asrStarted) {
                    audioRecorder.stopRecorder();
                    ASRSDK1.getInstance().release();
                }
            }

            @Override
            public void onPrepare() {

            }
        });

        mLvyin.setReadText("");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases any open recognizer session when the screen is destroyed.
        ASRSDK1.getInstance().release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Installed in onResume. The clear button is disabled from the start of recording and on
        // every frame, and re-enabled on record end or an audio error, so the transcript cannot be
        // wiped while audio is flowing.
        audioRecorder.setRecorderListener(new RecorderListener() {

            @Override
            public void onRecordStart() {
                mClear.setEnabled(false);
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordStart");

            }

            @Override
            public void onAudioError(int errdetail, String error) {
                Logger.e("RegisterActivity", "AudioRecorderListener onAudioError");
                // The numeric error detail is turned into display text by getErrorcode and shown
                // on the button.
                mLvyin.showerrorText(getErrorcode(errdetail));
                mClear.setEnabled(true);
            }

            @Override
            public void onRecordEnd(String filePath) {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordEnd" + filePath);
                mClear.setEnabled(true);
            }

            @Override
            public void onRecordFrame(byte[] frame) {

                // frames go to the recognizer only after it has started successfully
                if (asrStarted)
                    ASRSDK1.getInstance().send(frame);
                mClear.setEnabled(false);

            }

            @Override
            public void onVolumeChange(double volume) {

            }


        });
    }

    /**
     * Picks the title from tag: one of the three known values sets its string, and any other value
     * leaves the layout's title unchanged. It also wires the clear and copy buttons.
     */
    private void initStatue() {
        try {
            tag = getIntent().getExtras().getString("tag");
        } catch (Exception e) {
        }
        if (DIANLI.equals(tag))
            mTitletext.setText(R.string.title_dianli);
        else if (TONGYONG.equals(tag))
            mTitletext.setText(R.string.title_tongyong);
        else if (YILIAO.equals(tag))
            mTitletext.setText(R.string.title_yiliao);
        mClear.setOnClickListener(v -> {
            mShow.setText("");
            ASRSDK1.clear();

        });
        mCopy.setOnClickListener(v -> {
            // Copies the trimmed transcript text to the clipboard through CodeActivity, then shows
            // a toast.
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
        mLayout = findViewById(R.id.mLayout);
        mScrollView = findViewById(R.id.mScrollView);

    }

}
