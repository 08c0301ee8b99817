/*
 * Runs a liveness check on a held-button voice recording and opens ResultActivity with the
 * verdict. A long tap starts the recorder, and lifting or moving away stops it, with isCancel
 * recording which of the two happened. onRecordEnd uploads the file unless the recording was
 * cancelled, stores the first returned file id in fileids and calls toSure, which submits that id
 * for analysis and builds the result intent. Both stages handle errors the same way: an MThrowable
 * with id "500005" and a hint goes straight to a failed result, a timeout message opens a dialog,
 * and anything else is shown on the button.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderListener;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCSDK;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HuotiActivity extends BaseActivity {
    private static final String mTAG = "HuotiActivity";


    private Toolbar mToolbar;
    private Recorder audioRecorder;
    private TextView mRegisterhint;
    private lvyin mLvyin;
    /**
     * Written by the gesture callbacks just before stopRecorder and read by the recorder
     * callbacks. When true, end and error callbacks show nothing and nothing is uploaded.
     */
    private boolean isCancel;
    /**
     * One slot, holding the file id from the latest upload. toSure wraps it with Arrays.asList, so
     * the analysis call gets a one-element list.
     */
    private String[] fileids = new String[1];
    /**
     * The two timestamps bracket the work from upload start to analysis success. Their difference
     * in milliseconds is only logged.
     */
    private long testNewTime;
    private long testOldTime;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swhuoti);
        initView();
        mToolbar.setNavigationOnClickListener((view) -> {
            finish();
        });
        // The not-initialised text is shown, but the gesture listener is still installed below.
        if (VPRCSDK.getInstance().getUsers() == null)
            mLvyin.showerrorText(getString(R.string.error_notinit));

        audioRecorder = Recorder.getInstance(this);
        mLvyin.setListenter(new lvyin.WatchViewListenter() {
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

        // Fetches the text for the "model_number" model at start-up. Only a failure is shown; the
        // returned string is not used.
        initv("model_number", mLvyin);
    }

    /**
     * Static and given the button as a parameter, so it uses no instance state of this screen.
     */
    public static void initv(String modelx, lvyin mLvyin) {
        VPRCSDK.getInstance().getText(modelx, new Response() {
            @Override
            public void response(String s, Throwable throwable) {
                if (null != throwable)
                    mLvyin.showerrorText(throwable.getMessage());

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        audioRecorder.setRecorderListener(new RecorderListener() {

            @Override
            public void onRecordStart() {
                Logger.i(mTAG, "AudioRecorderListener onRecordStart");
            }

            @Override
            public void onAudioError(int errdetail, String error) {
                Logger.e(mTAG, "AudioRecorderListener onAudioError");
                // Errors from a recording the user cancelled are not shown.
                if (!isCancel)
                    mLvyin.showerrorText(getErrorcode(errdetail));
            }

            @Override
            public void onRecordEnd(String filePath) {
                Logger.i(mTAG, "AudioRecorderListener onRecordEnd" + filePath);
                if (!isCancel) {
                    // Taken before the upload starts, so the logged duration covers both the
                    // upload and the analysis.
                    testOldTime = System.currentTimeMillis();
                    VPRCSDK.getInstance().VPRCSdkVoiceprintUploadvadNoAsv(new File(filePath), new Response() {
                        @Override
                        public void response(String result, Throwable error) {
                            {
                                if (error == null)
                                    try {
                                        JSONObject joeson = new JSONObject(result);
                                        JSONArray joesonarray = joeson.getJSONArray("list");
                                        // Only the first entry of "list" is used. A missing key or
                                        // an empty array throws JSONException, which is shown as
                                        // an error, and no result screen opens.
                                        fileids[0] = joesonarray.getJSONObject(0).getString("fileid");
                                        toSure();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mLvyin.showerrorText(e.getMessage());

                                    }
                                else {
                                    if (error instanceof MThrowable) {
                                        MThrowable e1 = (MThrowable) error;
                                        // A hint plus errmsgid "500005" is treated as a failed
                                        // liveness result. The failed result screen opens after
                                        // 500 ms, the button is reset, and the return skips the
                                        // generic error display below.
                                        if (e1.getHint() != null && e1.getErrmsgid().equals("500005")) {
                                            Intent intent = new Intent(HuotiActivity.this, ResultActivity.class);
                                            intent.putExtra("result", "huoti_failed");
                                            mLvyin.postDelayed(() -> {
                                                startActivityForResult(intent, 21);
                                            }, 500);
                                            mLvyin.reset();
                                            return;
                                        }
                                    }
                                    // A timeout is recognised by comparing the message with the
                                    // localized string of this screen. Any other
                                    // text falls through to the generic message.
                                    if (getString(R.string.network_timeout).equals(error.getMessage())) {
                                        mLvyin.showerrorText(null);
                                        showNetworkTimeoutDialog();
                                    } else {
                                        mLvyin.showerrorText(error.getMessage());
                                    }
                                }
                            }

                        }
                    }, VPRCSDK.getInstance().getConfig().getModeltype(), "1", progress -> {
                        // upload accounts for the first 80% of the progress bar
                        mLvyin.setProgress(progress * 4 / 5);
                    });
                    // The progress display is shown right after the upload call, and the progress
                    // callback then fills it up to 80.
                    mLvyin.showProgress();
                }

            }

            @Override
            public void onRecordFrame(byte[] valid) {
                Logger.i(mTAG, "AudioRecorderListener onRecordFrame" + valid.length);
            }

            @Override
            public void onVolumeChange(double volume) {
                Logger.i(mTAG, "AudioRecorderListener onVolumeChange" + volume);
            }
        });
    }


    /**
     * Submits the stored file id with the recorder's sample rate for liveness analysis. On success
     * it chooses the verdict by Config.productmode and opens ResultActivity after 500 ms with
     * request code 21. On error it applies the same three-way handling as the upload stage.
     */
    private void toSure() {


        VPRCSDK.getInstance().analyhuoti(audioRecorder.getRecorderConfig().getSampleFreq(), Arrays.asList(fileids), (result, error) -> {
            // Set to 100 as soon as any answer arrives, success or error.
            mLvyin.setProgress(100);
            if (error == null) {
                testNewTime = System.currentTimeMillis();
                Log.d(mTAG, String.valueOf(testNewTime - testOldTime));
                Intent intent = new Intent(HuotiActivity.this, ResultActivity.class);
                // In product mode the verdict comes from the JSON flag, and the score line is
                // passed as "extra". Otherwise a result starting with "true" passes, and a null or
                // any other text fails, each with a toast.
                if (Config.productmode) {
                    if (IspassHuoti(result))
                        intent.putExtra("result", "huoti_success");
                    else
                        intent.putExtra("result", "huoti_failed");
                    intent.putExtra("extra", getPrintehuoti(result));
                } else {

                    if (result != null && result.startsWith("true")) {
                        intent.putExtra("result", "huoti_success");
                        T.showShort(getString(R.string.toast_access));
                    } else {
                        intent.putExtra("result", "huoti_failed");
                        T.showShort(getString(R.string.toast_notpass));
                    }
                }
                mLvyin.postDelayed(() -> {
                    startActivityForResult(intent, 21);
                }, 500);


            } else {
                if (error instanceof MThrowable) {
                    MThrowable e1 = (MThrowable) error;
                    // Same "500005" rule as in the upload stage. Unlike that branch, the button is
                    // not reset here.
                    if (e1.getHint() != null && e1.getErrmsgid().equals("500005")) {
                        Intent intent = new Intent(HuotiActivity.this, ResultActivity.class);
                        intent.putExtra("result", "huoti_failed");
                        mLvyin.postDelayed(() -> {
                            startActivityForResult(intent, 21);
                        }, 500);
                        return;
                    }
                }
                if (getString(R.string.network_timeout).equals(error.getMessage())) {
                    mLvyin.showerrorText(null);
                    showNetworkTimeoutDialog();
                } else {
                    mLvyin.showerrorText(error.getMessage());
                }
            }


        });

    }

    /**
     * Returns asv.flag from the JSON result. Unparsable text, a missing key or a non-boolean flag
     * returns false. For example, {"asv":{"flag":true}} gives true, and {"asv":{}} gives false.
     */
    public static boolean IspassHuoti(String resultStr) {
        try {
            JSONObject resultJson = new JSONObject(resultStr);
            return resultJson.getJSONObject("asv").getBoolean("flag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the fixed label, the score of the first entry in asv.result, and a newline. For
     * example, a score of 0.87 gives the label followed by "0.87\n". Any JSON failure, including
     * an empty result array, gives "".
     */
    public static String getPrintehuoti(String resultStr) {
        try {
            JSONObject resultJson = new JSONObject(resultStr);
            return "活体分数:" + resultJson.getJSONObject("asv").getJSONArray("result").getJSONObject(0).getDouble("score") + "\n";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    private void initView() {
        this.mToolbar = findViewById(R.id.toolbar);
        this.mRegisterhint = findViewById(R.id.registerhint);
        this.mLvyin = (lvyin) findViewById(R.id.lvyin);

    }


}
