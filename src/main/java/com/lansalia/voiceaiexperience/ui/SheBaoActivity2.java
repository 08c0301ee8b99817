/*
 * Runs one voice verification round. A long press on the lvyin widget records audio, the recording
 * is uploaded for a speech check, and the returned file id goes to verifyMaster, whose answer is
 * shown as pass or fail before the screen closes itself. The statue field decides through
 * theStatue which views are visible. Two java.util.Timer countdowns run beside this: a 10-second
 * loop that resets the prompt through toinitStatue, and a short one, started on a result, that
 * calls finish.
 */
package com.lansalia.voiceaiexperience.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.voiceaiexperience.model.AsrTextListModel;
import com.lansalia.voiceaiexperience.model.AsrTextModel;
import com.lansalia.voiceaiexperience.model.MessageTable;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderListener;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheBaoActivity2 extends BaseActivity
{
    private Toolbar mToolbar;
    private TextView mTitletext;
    private ProgressBar mProgress;
    private TextView mXunhuanjishi;
    private TextView mRegisterhint;
    private lvyin mLvyin;
    private RelativeLayout mResult;
    private LinearLayout mHehe;
    private ImageView mResultimage;
    private TextView mResulttext;
    private TextView mDaojishi;

    /**
     * Screen state read by theStatue: 0 is idle, 1 is uploading or verifying, 2 is the result; it
     * is always assigned just before theStatue is called.
     */
    private int statue;
    private Recorder audioRecorder;

    /**
     * Holds the one file id parsed from the upload response; toSure passes it as a one-element
     * list to verifyMaster, so the upload must succeed before verification runs.
     */
    private String[] fileids = new String[1];
    /**
     * Set by the lvyin gestures and read in onAudioError and onRecordEnd; when true, a stopped
     * recording is neither reported nor uploaded.
     */
    private boolean isCancel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shebao2);
        initView();
        mToolbar.setNavigationOnClickListener(v -> {finish(); });

        audioRecorder = Recorder.getInstance(this);
        // Starts in state 0; toinitStatue then starts the 10-second loop and resets the widget
        // through SWSureActivity.initv.
        statue = 0;
        theStatue();
        toinitStatue();

        // A null user list from the SDK is shown as an error on the widget, but the gesture
        // listener below is still attached.
        if (VPRCSDK.getInstance().getUsers() == null)
        {
            mLvyin.showerrorText(getResources().getString(R.string.error_notinit));
        }

        mLvyin.setListenter(new lvyin.WatchViewListenter() {
            @Override
            public void onLongtap()
            {
                isCancel = false;
                audioRecorder.startRecorder();
            }

            @Override
            public void onMoveCancel() {
                // Dragging away stops the recorder with isCancel already true, so onRecordEnd and
                // onAudioError ignore this recording.
                isCancel = true;
                audioRecorder.stopRecorder();
            }

            @Override
            public void onMoveUp() {
                // Releasing clears isCancel so the stopped recording goes on to upload in
                // onRecordEnd.
                isCancel = false;
                audioRecorder.stopRecorder();
            }

            @Override
            public void onPrepare() {

            }
        });
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // The recorder is a shared singleton, so the listener is set again on each resume to route
        // its callbacks to this screen.
        audioRecorder.setRecorderListener(new RecorderListener()
        {
            @Override
            public void onRecordStart()
            {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordStart");
            }

            @Override
            public void onAudioError(int i, String s)
            {
                Logger.e("RegisterActivity", "AudioRecorderListener onAudioError");
                if (!isCancel)
                {
                    mLvyin.showerrorText(getErrorcode(i));
                }
            }

            @Override
            public void onVolumeChange(double v)
            {
                Logger.i("RegisterActivity", "AudioRecorderListener onVolumeChange" + v);
            }

            @Override
            public void onRecordEnd(String filepath)
            {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordEnd" + filepath);
                if (!isCancel)
                {
                    final long timeOne;
                    // timeOne is captured before the upload so the callback can log the elapsed
                    // milliseconds.
                    timeOne = System.currentTimeMillis();
                    File file = new File(filepath);
                    Log.d("ljb", "file length: " + file.length());
                    VPRCSDK.getInstance().uploadAsrCheck(file, "model_asr_number", getAsrTextListStr(), new Response()
                    {
                        @Override
                        public void response(String data, Throwable error)
                        {
                            Log.d("ljb", "time: " + (System.currentTimeMillis() - timeOne));
                            if (error == null)
                            {
                                try
                                {
                                    JSONObject object = new JSONObject(data);
                                    JSONArray array = object.getJSONArray("list");
                                    // Only the first entry of "list" is read; a missing key or an
                                    // empty array throws JSONException, whose message reaches
                                    // toerror.
                                    fileids[0] = array.getJSONObject(0).getString("fileid");
                                    toSure();
                                }
                                catch (JSONException e)
                                {
                                    toerror(e.getMessage());
                                }
                            }
                            else
                            {
                                // The error is cast to MThrowable; for id "500010" the text comes
                                // from MessageTable, and any other id shows the throwable's own
                                // message.
                                MThrowable mThrowable = (MThrowable)error;
                                if (mThrowable.getErrmsgid().equals("500010"))
                                {
                                    toerror(MessageTable.getInstance().getMessage(mThrowable));
                                }
                                else
                                {
                                    toerror(error.getMessage());
                                }
                            }
                        }
                    }, progress -> mLvyin.setProgress((progress * 4 / 5)));
                    mLvyin.showProgress();

                    // State 1 hides the hehe block with INVISIBLE, so the layout keeps its space
                    // while the widget shows progress.
                    statue = 1;
                    theStatue();
                }
            }

            @Override
            public void onRecordFrame(byte[] bytes)
            {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordFrame" + bytes.length);
            }
        });
    }

    /**
     * Builds JSON holding one AsrTextModel keyed "file1", whose text is the widget's read text
     * with every whitespace run removed, so "1 2 3" becomes "123".
     */
    private String getAsrTextListStr()
    {
        List<AsrTextModel> asrTextModels = new ArrayList<AsrTextModel>();
        AsrTextModel model1 = new AsrTextModel();
        model1.setKey("file1");
        model1.setAsrText(mLvyin.getReadText().replaceAll("\\s*", ""));
        asrTextModels.add(model1);
        AsrTextListModel model = new AsrTextListModel();
        model.setAsrTextList(asrTextModels);

        return new Gson().toJson(model);
    }

    /**
     * Returns to state 0 and restarts the cycle. A message equal to the network-timeout string
     * opens a dialog instead of inline text.
     */
    public void toerror(String message)
    {
        statue = 0;
        theStatue();

        if (getString(R.string.network_timeout).equals(message))
        {
            mLvyin.showerrorText(null);
            showNetworkTimeoutDialog();
        }
        else
        {
            mLvyin.showerrorText(message);
        }
        // After any error the 10-second loop restarts and the widget is reset, so the user can
        // record again.
        toinitStatue();
    }

    private void toSure()
    {
        // The sample rate passed is the recorder's current config value, the one the audio was
        // recorded with.
        VPRCSDK.getInstance().verifyMaster(audioRecorder.getRecorderConfig().getSampleFreq(), Arrays.asList(fileids), (data, error) ->
        {
            mLvyin.setProgress(100);
            if (error == null)
            {
                // In product mode SWSureActivity.Ispass decides; otherwise the raw response passes
                // only when it starts with "true", and null fails.
                if (Config.productmode)
                {
                    if (SWSureActivity.Ispass(data))
                    {
                        daojishiresult(true);
                    }
                    else
                    {
                        daojishiresult(false);
                    }
                }
                else
                {
                    if (data != null && data.startsWith("true"))
                    {
                        daojishiresult(true);
                    }
                    else
                    {
                        daojishiresult(false);
                    }
                }
            }
            else
            {
                toerror(error.getMessage());
            }
        });
    }

    /**
     * Enters state 2, which shows the result block and hides the widget, sets the pass or fail
     * text and image, then starts the closing countdown.
     */
    private void daojishiresult(Boolean ispass)
    {
        statue = 2;
        theStatue();
        if (ispass)
        {
            mResulttext.setText(R.string.result_suresuccess);
            mResultimage.setImageResource(R.mipmap.idpass);
        }
        else
        {
            mResulttext.setText(R.string.result_surefailed);
            mResultimage.setImageResource(R.mipmap.idnopass);
        }
        daojishire();
    }

    private void daojishire()
    {
        if (isDaojishi2)
        {
            cancelDaojishi2();
        }
        initDaojishi2();
    }

    private int time;
    private Timer timer2;
    private boolean isDaojishi2;
    private void initDaojishi2()
    {
        if (timer2 == null)
        {
            timer2 = new Timer();
        }

        // The first text concatenates 4 with the suffix string. The task runs at once because the
        // delay is 0, and each tick decrements before it shows the value, so the screen shows 3,
        // 2, 1, 0 and calls finish on the tick that reaches 0, about three seconds after the
        // result.
        time = 4;
        mDaojishi.setText(time + getResources().getString(R.string.suffix_shebaore));
        timer2.schedule(new TimerTask() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void run()
            {
                // run executes on the Timer thread, so the text change is posted to the UI thread
                // while time itself changes here.
                time --;
                runOnUiThread(() -> {mDaojishi.setText(String.format(getResources().getString(R.string.suffix_shebaore), time + ""));});
                if(time <= 0)
                {
                    cancelDaojishi2();
                    finish();
                }
            }
        }, 0, 1000);
    }

    private void cancelDaojishi2()
    {
        if (timer2 != null)
        {
            timer2.cancel();
        }
        // Nulling timer2 makes initDaojishi2 create a new Timer, since a cancelled Timer throws
        // IllegalStateException if scheduled again.
        timer2 = null;
        isDaojishi2 = false;
    }

    /**
     * Restarts the 10-second loop, then cancels the lvyin widget and sets it up again for
     * getModelType's model.
     */
    private void toinitStatue()
    {
        toXunhuanDaojishi();
        initlvyin();
    }

    private void initlvyin()
    {
        mLvyin.cancel();
        SWSureActivity.initv(getModelType(), mLvyin);
    }


    private void toXunhuanDaojishi()
    {
        if (isDaojishi)
        {
            cancelDaojishi();
        }
        initDaojishi();
    }

    private ValueAnimator animator;
    /**
     * Moves the bar to (t - 1) * 10, the value after this tick's decrement; at t = 10 it animates
     * from 100 to 90 over one second, and at t = 1 down to 0.
     */
    private void progressAnimation()
    {
        if (animator != null)
        {
            // A running animation is cancelled first so two animators never set the bar at once.
            animator.cancel();
        }

        // When the target is above the current value the bar jumps there at once, so only downward
        // moves are animated.
        if ((t - 1) * 10 > mProgress.getProgress())
        {
            mProgress.setProgress((t - 1) * 10);
            return;
        }

        animator = ObjectAnimator.ofInt(mProgress.getProgress(), ((t - 1) * 10));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress.setProgress(((Integer) animation.getAnimatedValue()));
            }
        });
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();
    }

    private int t;
    private Timer timer;
    private boolean isDaojishi;

    /**
     * Ticks every second from t = 10 down, showing t and stepping the bar. At 0, t goes back to 10
     * and toinitStatue cancels this timer and starts a fresh one. Each tick runs on the UI thread,
     * so t is shown before it is counted down.
     */
    private void initDaojishi()
    {
        if (timer == null)
        {
            timer = new Timer();
        }

        // The bar starts full and t at 10 before the first tick, which runs immediately because
        // the delay is 0.
        mProgress.setProgress(100);
        t = 10;
        timer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                runOnUiThread(() -> {mXunhuanjishi.setText(t + "s");
                    progressAnimation();
                    t --;
                    if(t <= 0)
                    {
                        // On reaching 0 the counter and bar are reset, then toinitStatue cancels
                        // this timer and schedules a new one, so the loop repeats while the screen
                        // is open.
                        t = 10;
                        mProgress.setProgress(100);
                        toinitStatue();
                    }
                });
            }
        }, 0, 1000);
        // Marks the loop as running so toXunhuanDaojishi cancels it before starting another.
        isDaojishi = true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both timers are cancelled so no tick updates views or calls finish after the activity is
        // destroyed.
        cancelDaojishi();
        cancelDaojishi2();
    }

    private void cancelDaojishi()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        timer = null;
        isDaojishi = false;
    }

    /**
     * Applies the visibility set for statue; a value other than 0, 1 or 2 leaves the views
     * unchanged.
     */
    private void theStatue()
    {
        switch (statue)
        {
            case 0:
                mResult.setVisibility(View.GONE);
                mHehe.setVisibility(View.VISIBLE);
                mLvyin.setVisibility(View.VISIBLE);
                break;
            case 1:
                mResult.setVisibility(View.GONE);
                mHehe.setVisibility(View.INVISIBLE);
                mLvyin.setVisibility(View.VISIBLE);
                break;
            case 2:
                mResult.setVisibility(View.VISIBLE);
                mHehe.setVisibility(View.INVISIBLE);
                mLvyin.setVisibility(View.GONE);
                break;
        }
    }

    private String getModelType()
    {
        // The language is compared, but every language uses the same model
        App.getApp().getLanguage().equals(((LanguageActivity.language) LanguageActivity.supportlanguage.get(0)).tag);
        return "model_number";
    }

    private void initView()
    {
        mToolbar = findViewById(R.id.toolbar);
        mTitletext = findViewById(R.id.titletext);
        mProgress = findViewById(R.id.progress);
        mXunhuanjishi = findViewById(R.id.xunhuanjishi);
        mRegisterhint = findViewById(R.id.registerhint);
        mLvyin = (lvyin) findViewById(R.id.lvyin);
        mResult = findViewById(R.id.result);
        mResultimage = findViewById(R.id.resultimage);
        mResulttext = findViewById(R.id.resulttext);
        mDaojishi = findViewById(R.id.daojishi);
        mHehe = findViewById(R.id.hehe);
    }
}
