/*
 * Runs a hold-to-talk voiceprint verification and also holds static helpers that turn SDK JSON
 * into a pass flag, a gender flag and printable report text. Gestures on lvyin drive the shared
 * Recorder. onRecordEnd uploads the PCM file only while a reading text is present, and toSure
 * sends the returned file id to verifyMaster. The verdict, plus a report built by
 * getPrintResultStr in productmode, goes to ResultActivity, and one MThrowable hint gets its own
 * result tag. Whenever another screen returns, initv2 loads a fresh reading text. getSex and
 * getPrintStr are public static and are also called by SWSexActivity.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.T;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderListener;
import com.lansalia.vprcjavasdk.Config;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCNetImpl;
import com.lansalia.vprcjavasdk.VPRCSDK;
import com.lansalia.vprcjavasdk.VPRCSDKImpl;
import com.lansalia.vprcjavasdk.VoiceCloudRegisterInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWSureActivity extends BaseActivity {

    private Toolbar mToolbar;
    private TextView mRegisterhint;
    private lvyin mLvyin;
    private boolean isCancel;
    private Recorder audioRecorder;
    /**
     * Holds only the latest uploaded file id. Arrays.asList in toSure turns it into a one-element
     * list.
     */
    private String[] fileids = new String[1];

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swsure);
        initView();
        mToolbar.setNavigationOnClickListener(v -> finish());
        // 菜单项点击处理
        mToolbar.inflateMenu(R.menu.text);
        // The toolbar menu item opens RegisterActivity with "isregst" set to true and request code
        // 12. On return, onActivityResult reloads the reading text.
        mToolbar.setOnMenuItemClickListener(item -> {
            Intent intent = new Intent(SWSureActivity.this, RegisterActivity.class);
            intent.putExtra("isregst",true);
            startActivityForResult(intent, 12);
            return true;
        });
        // Only an error is shown here. The recorder and gesture setup still continue.
        if (VPRCSDK.getInstance().getUsers() == null) {
            mLvyin.showerrorText(getString(R.string.error_notinit));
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
                // Clearing the flag first keeps an earlier cancel from suppressing this take.
                audioRecorder.startRecorder();
            }

            @Override
            public void onMoveUp() {
                //松手 抬起
                isCancel = false;
                audioRecorder.stopRecorder();

            }

            @Override
            public void onMoveCancel() {
                //取消提示
                isCancel = true;
                // The flag is set before the stop, so this take's end and error callbacks skip the
                // upload and the error display.
                audioRecorder.stopRecorder();
            }
        });

        // Loads the initial reading text that onRecordEnd requires before it will upload.
        initv2(mLvyin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        audioRecorder.setRecorderListener(new RecorderListener() {
            @Override
            public void onRecordStart() {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordStart");
            }

            @Override
            public void onRecordEnd(String pcmfile) {
                Logger.i("RegisterActivity", "AudioRecorderListener onRecordEnd" + pcmfile);
                if (!isCancel) {
                    // Without a lvyin view or a reading text, the take is dropped silently: there
                    // is no upload, no progress view and no error.
                    if (mLvyin == null || mLvyin.getReadText() == null) {
                        /**
                         * 没有朗读文本时不上传
                         */
                    } else {
                        VPRCSDK.getInstance().VPRCSdkVoiceprintUploadvad(new File(pcmfile), new Response() {
                            @Override
                            public void response(String response, Throwable error) {
                                if (error == null) {
                                    try {
                                        JSONObject json = new JSONObject(response);
                                        JSONArray list = json.getJSONArray("list");
                                        // Only the first "fileid" is kept, and each upload
                                        // replaces it. A missing or empty list is shown as an
                                        // error and stops the flow before toSure.
                                        fileids[0] = list.getJSONObject(0).getString("fileid");
                                        toSure();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        mLvyin.showerrorText(e.getMessage());
                                    }

                                } else {
                                    if (getString(R.string.network_timeout).equals(error.getMessage())) {
                                        mLvyin.showerrorText(null);
                                        showNetworkTimeoutDialog();
                                    } else {
                                        mLvyin.showerrorText(error.getMessage());
                                    }
                                }
                            }
                        }, VPRCSDK.getInstance().getConfig().getModeltype(), "1", progress -> mLvyin.setProgress(progress * 4 / 5));
                        // Upload progress is scaled to four fifths (a reported 100 shows as 80).
                        // toSure sets the final 100 when verifyMaster answers.
                        mLvyin.showProgress();
                    }


                }
            }

            @Override
            public void onAudioError(int error, String message) {
                Logger.e("RegisterActivity", "AudioRecorderListener onAudioError");
                if (!isCancel) {
                    // Errors from a cancelled take are not shown.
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
        // Each attempt first replaces the SDK's asrtemP through dingzhi and then writes
        // "phone_type" into the static otherParams map. A repeated call overwrites that same key
        // with the device model.
        dingzhi();
        VPRCNetImpl.otherParams.put("phone_type", Build.MODEL);
        VPRCSDK.getInstance().verifyMaster(audioRecorder.getRecorderConfig().getSampleFreq(), Arrays.asList(fileids), (response, error) -> {
            mLvyin.setProgress(100);
            if (error == null) {
                Intent intent = new Intent(this, ResultActivity.class);
                // In productmode, the pass or fail tag comes from Ispass, which checks for a
                // non-empty "matching_list", and not from the response's "result" field. The full
                // report goes into "extra".
                if (Config.productmode) {
                    if (Ispass(response)) {
                        intent.putExtra("result", "swsure_success");
                    } else {
                        intent.putExtra("result", "swsure_failed");
                    }
                    intent.putExtra("extra", getPrintResultStr(response));
                } else {
                    // Otherwise only a plain response starting with "true" passes. A null response
                    // or any other text gives the failed tag plus a toast.
                    if (response != null && response.startsWith("true")) {
                        intent.putExtra("result", "swsure_success");
                        T.showShort(getString(R.string.toast_access));
                    } else {
                        intent.putExtra("result", "swsure_failed");
                        T.showShort(getString(R.string.toast_notpass));
                    }
                }
                mLvyin.postDelayed(() -> startActivityForResult(intent, 21), 500);
            } else {

                // An MThrowable whose hint contains this phrase sends the user to the result
                // screen with its own tag. The return skips the normal error display below.
                if (error instanceof MThrowable) {
                    MThrowable t = (MThrowable) error;
                    if (t.getHint() != null && t.getHint().contains("活体检测失败")) {
                        Intent intent = new Intent(this, ResultActivity.class);
                        intent.putExtra("result", "swsure_huoti_failed");
                        mLvyin.postDelayed(() -> startActivityForResult(intent, 21), 500);
                        return;
                    }
                }
                // The timeout check compares the message text with this screen's
                // network_timeout string.
                if (getString(R.string.network_timeout).equals(error.getMessage())) {
                    mLvyin.showerrorText(null);
                    showNetworkTimeoutDialog();
                } else {
                    mLvyin.showerrorText(error.getMessage());
                }
                // When the message equals the missmatchcontent3 string, a new reading text is
                // requested after the error is shown.
                if (error.getMessage().equals(getString(R.string.missmatchcontent3))) {
                    if (mLvyin != null) {
                        initv2(mLvyin);
                    }
                }
            }
        });

    }

    /**
     * Builds three parts in order: a header line from the boolean "result", a match line from
     * Ispass, and the getPrintVerifyStr block. For {"result":true,"matching_list":[…]} this gives
     * the success header, then the match-success line, then the details. A parse failure in the
     * header only drops the header; the other parts are still appended.
     */
    public static String getPrintResultStr(String result) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject json = null;
            json = new JSONObject(result);
            boolean success = json.getBoolean("result");
            if (success) {
                sb.append("****操作成功****");
                sb.append("\n");
            } else {
                sb.append("****操作失败****");
                sb.append("\n");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Ispass parses the string again on its own, so the match line appears even when the
        // header could not be built.
        if (Ispass(result)) {
            sb.append("匹配成功");
            sb.append("\n");
        } else {
            sb.append("匹配失败");
            sb.append("\n");
        }
        sb.append(getPrintVerifyStr(result));
        return sb.toString();
    }

    /**
     * Returns true only when the JSON parses and "matching_list" exists with at least one entry.
     * Malformed JSON, a missing key or an empty array all give false.
     */
    public static boolean Ispass(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONArray matching_list = json.getJSONArray("matching_list");
            if (matching_list != null && matching_list.length() > 0) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Appends the "feature" summary, then the result, client_name and threshold lines, then one
     * line per match. The outer try means the first missing or mistyped key stops all later lines
     * but keeps those already appended. For example, if "client_name" is missing, only the feature
     * summary and the result line remain.
     */
    public static String getPrintVerifyStr(String result) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject json = new JSONObject(result);
            sb.append(SWSureActivity.getPrintStr(json.getJSONObject("feature").toString()));

            sb.append("result：");
            sb.append(json.getBoolean("result"));
            sb.append("\n");

            sb.append("client_name：");
            sb.append(json.getString("client_name"));
            sb.append("\n");

            sb.append("threshold：");
            sb.append(json.getInt("threshold"));
            sb.append("\n");

            // The list has its own try, so a missing "matching_list" leaves the earlier lines
            // intact. A bad entry stops the loop but keeps the entries before it.
            try {
                JSONArray matching_list = json.getJSONArray("matching_list");
                if (matching_list != null && matching_list.length() > 0) {
                    sb.append("匹配结果");
                    sb.append("\n");
                    for (int i = 0; i < matching_list.length(); i++) {
                        JSONObject item = matching_list.getJSONObject(i);
                        sb.append(item.getString("client_name"));
                        // The "#.000000" pattern always prints six decimals, with no leading zero
                        // below 1: 0.5 prints as ".500000" and 12.3 as "12.300000".
                        DecimalFormat df = new DecimalFormat("#.000000");
                        sb.append("：");
                        sb.append(df.format(item.getDouble("value")));
                        sb.append("\n");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Parses the "feature" JSON with Gson into FeatureBean and prints five values with six
     * decimals each. When Gson returns null, for example for empty input, the result is an empty
     * string.
     */
    public static String getPrintStr(String result) {
        Gson gson = new Gson();
        VoiceCloudRegisterInfo.FeatureBean bean = gson.fromJson(result, VoiceCloudRegisterInfo.FeatureBean.class);
        StringBuilder sb = new StringBuilder();
        DecimalFormat df = new DecimalFormat("#.000000");
        if (bean != null) {
            sb.append("----提取信息---");
            sb.append("\n");

            sb.append("noise_energy：");
            sb.append(df.format(bean.getAvg_noise_energy()));
            sb.append("\n");

            sb.append("signal_energy：");
            sb.append(df.format(bean.getAvg_signal_energy()));
            sb.append("\n");

            sb.append("avg_snr：");
            sb.append(df.format(bean.getAvg_snr()));
            sb.append("\n");

            sb.append("total_voice_length：");
            sb.append(df.format(bean.getTotal_voice_length()));
            sb.append("\n");

            sb.append("gender：");
            sb.append(df.format(bean.getGender()));
            // The label uses the same 0.5 cut-off as getSex, so exactly 0.5 gets the label that
            // getSex reports as true.
            sb.append("(" + (bean.getGender() >= 0.5 ? "女" : "男") + ")");
            sb.append("\n");

        }

        return sb.toString();
    }

    /**
     * Returns true when gender is 0.5 or more. A null bean gives false, so empty input counts as
     * the false case. SWSexActivity maps true to "swsex_women".
     */
    public static boolean getSex(String result) {
        Gson gson = new Gson();
        VoiceCloudRegisterInfo.FeatureBean bean = gson.fromJson(result, VoiceCloudRegisterInfo.FeatureBean.class);
        if (bean != null) {
            if (bean.getGender() >= 0.5) {
                return true;
            }
        }
        return false;
    }

    private void dingzhi() {
        // Overwrites asrtemP on the SDK implementation's singleton with a new AsrtemP. toSure
        // calls it before every verifyMaster request.
        VPRCSDKImpl.getInstance().asrtemP = new VPRCSDKImpl.AsrtemP(false, "model_asr_number", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after any screen started from here returns, both the result screen (code 21) and
        // registration (code 12), and loads a new reading text.
        initv2(mLvyin);
    }

    /**
     * The same loader SWSexActivity uses, called here with the arguments 2 and 0 instead of 1 and
     * 1.
     */
    private void initv2(lvyin mLvyin) {
        Gettextmodel.getTextModel(getApplicationContext(), 2, 0, mLvyin);
    }

    @Deprecated
    public static void initv(String modelType, lvyin mLvyin) {
        VPRCSDK.getInstance().getText(modelType, new Response() {
            @Override
            public void response(String response, Throwable error) {
                if (error == null) {
                    try {
                        JSONArray text = new JSONObject(response).getJSONArray("text");
                        String t = text.get(0).toString();
                        if (t != null) {
                            String readText = t.replaceAll("\\s*", "");
                            if ("model_number".equals(modelType)) {
                                // For "model_number", two spaces are inserted after the fourth
                                // character: "12345678" becomes "1234  5678". The text needs at
                                // least four characters for the substring calls.
                                readText = readText.substring(0, 4) + "  " + readText.substring(4);
                            } else {
                                // For any other model, each full-width comma becomes a line break
                                // and full-width full stops are removed, so "甲乙，丙丁。" becomes "甲乙"
                                // and "丙丁" on two lines.
                                readText = readText.replaceAll("，", "\n").replaceAll("。", "");
                            }
                            if (mLvyin != null) {
                                mLvyin.setReadText(readText);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Fallback for a "text" value that is a string rather than an array. If
                        // this also fails, the error is only printed and lvyin is left unchanged.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String text = jsonObject.getString("text");

                            if (text != null) {
                                String readText = text.replaceAll("\\s*", "");
                                if ("model_number".equals(modelType)) {
                                    readText = readText.substring(0, 4) + "  " + readText.substring(4);
                                } else {
                                    readText = readText.replaceAll("，", "\n").replaceAll("。", "");
                                }
                                if (mLvyin != null) {
                                    mLvyin.setReadText(readText);
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // SDK errors are shown on lvyin with their message.
                    mLvyin.showerrorText(error.getMessage());
                }
            }
        });
    }


    private void initView() {
        // Only three views are bound here; this screen does not set a title text.
        mToolbar = findViewById(R.id.toolbar);
        mRegisterhint = findViewById(R.id.registerhint);
        mLvyin = (lvyin) findViewById(R.id.lvyin);
    }
}
