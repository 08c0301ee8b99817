/*
 * Runs a hold-to-talk gender check. A long press on the lvyin view starts the shared Recorder,
 * release stops it, and a cancel gesture stops it while marking the take as discarded. When the
 * recorder reports the finished PCM file, the activity uploads it through VPRCSDK, stores the
 * returned file id in fileids, and toSure passes that id to analygender. The answer becomes a
 * "swsex_men" or "swsex_women" tag for ResultActivity, and when that screen returns the reading
 * text on lvyin is loaded again. isCancel is the one piece of state shared between the gesture
 * callbacks and the recorder callbacks.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderListener;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCSDK;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWSexActivity extends BaseActivity {

    private Toolbar mToolbar;
    private TextView mRegisterhint;
    private lvyin mLvyin;
    /**
     * Written by the gesture callbacks and read by onRecordEnd and onAudioError. When true, the
     * finished take is not uploaded and recorder errors are not shown.
     */
    private boolean isCancel;
    private Recorder audioRecorder;

    /**
     * Single-slot array that holds the file id of the latest upload. toSure wraps it with
     * Arrays.asList, so analygender always gets a list of exactly one id.
     */
    private String[] fileids = new String[1];
    private TextView mTitletext;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swsure);
        // Must run before anything below, because the following lines dereference mToolbar,
        // mTitletext and mLvyin.
        initView();
        mToolbar.setNavigationOnClickListener(v -> {
            finish();
        });

        mTitletext.setText(getString(R.string.title_sex));
        // The missing-users check only puts an error on lvyin. Setup still continues, so the
        // gestures can start the recorder anyway.
        if (VPRCSDK.getInstance().getUsers() == null) {
            mLvyin.showerrorText("App尚未初始化");
        }
        audioRecorder = Recorder.getInstance(this);
        mLvyin.setListenter(new lvyin.WatchViewListenter() {
            @Override
            public void onPrepare() {

            }

            @Override
            public void onLongtap() {
                //开始录音
                isCancel = false;
                // The flag is cleared before recording starts, so a previous cancel does not
                // suppress this take.
                audioRecorder.startRecorder();
            }

            @Override
            public void onMoveUp() {
                //松手 抬起
                isCancel = false;
                // A normal release leaves isCancel false, so the resulting onRecordEnd uploads the
                // file.
                audioRecorder.stopRecorder();

            }

            @Override
            public void onMoveCancel() {
                //取消提示
                isCancel = true;
                // The flag is set before stopRecorder, so the end and error callbacks for this
                // take see it as cancelled and skip the upload and the error text.
                audioRecorder.stopRecorder();
            }
        });

        // Loads the first reading text into lvyin. onActivityResult repeats the same call.
        Gettextmodel.getTextModel(getApplicationContext(), 1, 1, mLvyin);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is installed on every resume, not once in onCreate. The Recorder comes from
        // getInstance, so this screen takes over its callbacks again each time it returns to the
        // foreground, for example after ResultActivity closes.
        audioRecorder.setRecorderListener(new RecorderListener() {
            @Override
            public void onRecordStart() {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordStart");
            }

            @Override
            public void onRecordEnd(String pcmfile) {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordEnd" + pcmfile);
                // A cancelled take ends here with no upload and no progress display.
                if (!isCancel) {
                    VPRCSDK.getInstance().VPRCSdkVoiceprintUploadvad(new File(pcmfile), new Response() {
                        @Override
                        public void response(String response, Throwable error) {
                            if (error == null) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    JSONArray list = json.getJSONArray("list");
                                    // Only the first entry of "list" is used. Each upload
                                    // overwrites the single slot, so only the latest recording is
                                    // analysed. An empty or missing list throws JSONException,
                                    // which is shown as an error, so toSure is not reached.
                                    fileids[0] = list.getJSONObject(0).getString("fileid");
                                    toSure();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    mLvyin.showerrorText(e.getMessage());
                                }

                            } else {
                                // A timeout is recognised only by its message matching the
                                // network_timeout string of this screen. Other errors
                                // show their message instead of the dialog.
                                if (getString(R.string.network_timeout).equals(error.getMessage())) {
                                    mLvyin.showerrorText(null);
                                    showNetworkTimeoutDialog();
                                } else {
                                    mLvyin.showerrorText(error.getMessage());
                                }
                            }
                        }
                    }, VPRCSDK.getInstance().getConfig().getModeltype(), "1", progress -> mLvyin.setProgress(progress * 4 / 5));
                    // The progress view is shown as soon as the upload has been started. The
                    // callback above scales upload progress to four fifths: a reported 50 shows as
                    // 40 and 100 shows as 80. The last fifth is filled only when toSure's analysis
                    // answers with setProgress(100).
                    mLvyin.showProgress();
                }
            }

            @Override
            public void onAudioError(int error, String message) {
                Logger.e("RegisterActivity", "AudioRecorderListener onAudioError");
                if (!isCancel) {
                    // The numeric recorder error is turned into display text by getErrorcode.
                    mLvyin.showerrorText(getErrorcode(error));
                }
            }

            @Override
            public void onVolumeChange(double db) {
                Logger.i("RegisterActivity", "AudioRecorderListener onVolumeChange" + db);
            }

            @Override
            public void onRecordFrame(byte[] bytes) {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordFrame" + bytes.length);
            }
        });
    }

    private void toSure() {
        // Sends the recorder's configured sample rate together with the single uploaded file id.
        VPRCSDK.getInstance().analygender(audioRecorder.getRecorderConfig().getSampleFreq(), Arrays.asList(fileids), (response, error) -> {
            // The bar reaches 100 on both success and error.
            mLvyin.setProgress(100);
            if (error == null) {
                Intent intent = new Intent(this, ResultActivity.class);

                // In productmode the response is JSON. getSex reads its "feature" object and
                // returns true when gender is at least 0.5, which maps to "swsex_women". For
                // example, gender 0.72 gives swsex_women and 0.30 gives swsex_men. The same
                // feature text is formatted into "extra".
                if (Config.productmode) {
                    try {
                        JSONObject json = new JSONObject(response);

                        if (SWSureActivity.getSex(json.getJSONObject("feature").toString())) {
                            intent.putExtra("result", "swsex_women");
                        } else {
                            intent.putExtra("result", "swsex_men");
                        }
                        intent.putExtra("extra", SWSureActivity.getPrintStr(json.getJSONObject("feature").toString()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mLvyin.showerrorText(e.getMessage());
                        // Returning here skips navigation, so the parse error stays on lvyin.
                        return;
                    }
                } else {
                    // Otherwise the plain-text prefix decides. Only a response starting with "men"
                    // gives the men tag; null, "women…" or anything else falls to the women tag.
                    if (response != null && response.startsWith("men")) {
                        intent.putExtra("result", "swsex_men");
                    } else {
                        intent.putExtra("result", "swsex_women");
                    }
                }
                // The result screen is posted on lvyin to open 500 ms later, with request code 21.
                mLvyin.postDelayed(() -> startActivityForResult(intent, 21), 500);
            } else {
                // A timeout is recognised only by its message matching the network_timeout string.
                // In that case the error text is cleared and the dialog is shown instead.
                if (getString(R.string.network_timeout).equals(error.getMessage())) {
                    mLvyin.showerrorText(null);
                    showNetworkTimeoutDialog();
                } else {
                    mLvyin.showerrorText(error.getMessage());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every returning screen, whatever the request or result code, and loads a new
        // reading text.
        Gettextmodel.getTextModel(getApplicationContext(), 1, 1, mLvyin);
    }

    private String getModelType() {
        boolean isFirstLanguage = App.getApp().getLanguage().equals(((LanguageActivity.language) LanguageActivity.supportlanguage.get(0)).tag);
        return "model_number";
    }


    private void initView() {
        mToolbar = findViewById(R.id.toolbar);
        mRegisterhint = findViewById(R.id.registerhint);
        mLvyin = (lvyin) findViewById(R.id.lvyin);
        mTitletext = findViewById(R.id.titletext);
    }
}
