/*
 * Fetches a training text for the user to read aloud from the voiceprint SDK and passes it to an
 * lvyin view. getTextModel builds the request from the model type, the app language and the device
 * unique code. conferResult reads the reply's "text" field and reshapes it for the number model
 * before calling setReadText. SDK errors are shown through the view's error text instead.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.Context;

import com.google.gson.Gson;
import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.voiceaiexperience.model.DevConst;
import com.lansalia.vprcjavasdk.Response;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class Gettextmodel {
    static String model_short_cn_dnn = "model_short_cn_dnn";
    static String model_number = "model_number";
    static String model_long = "model_long";

    /**
     * @param count    文本个数
     * @param language 按当前应用语言重新取值（en 为 2，否则为 1）
     */
    static void getTextModel(final Context context, final int count, int language, final lvyin mLvyin) {
        // The language argument passed in is not used; it is replaced by 2 when the app language
        // is "en" and by 1 otherwise.
        language = App.getApp().getLanguage().equals("en") ? 2 : 1;
        final String modelType = model_short_cn_dnn;
        String group_name = new DevConst().getDeviceUniqueCode(context);
        if (modelType == model_number) {
            // 获取训练文本
            VPRCSDK.getInstance().VPRCSdkTrainingTextGet(modelType, 8, new Response() {
                @Override
                public void response(String result, Throwable e) {
                    conferResult(result, e, mLvyin, modelType);
                }
            });
        } else {
            // This request sends the language code, the requested count and the device unique code
            // as the group name.
            VPRCSDK.getInstance().VPRCSdkTrainingTextGet(modelType, language, count,
                    group_name,
                    new Response() {
                        @Override
                        public void response(String result, Throwable e) {
                            conferResult(result, e, mLvyin, modelType);
                        }
                    });
        }
    }

    // 转换结果
    private static void conferResult(String result, Throwable e, lvyin mLvyin, String modelType) {
        if (e == null) {
            JSONObject jsonObject = null;
            String t = null;
            try {
                jsonObject = new JSONObject(result);
                t = jsonObject.getString("text");
                if (t != null) {
                    if (Gettextmodel.model_number.equals(modelType)) {
                        if (mLvyin != null) {
                            // For the number model, all whitespace is removed. Text containing a
                            // comma is read as a JSON string array, and only its first entry is
                            // kept. An 8-character entry gets a space in the middle, so "12345678"
                            // becomes "1234 5678".
                            t = t.replaceAll("\\s*", "");
                            if (t.contains(",")) {
                                t = new Gson().fromJson(t, String[].class)[0];
                                if (t.length() == 8) {
                                    StringBuilder sb = new StringBuilder(t);//构造一个StringBuilder对象
                                    sb.insert(t.length() / 2, " ");//在中间位置插入空格
                                    t = sb.toString();
                                }
                            }
                            mLvyin.setReadText(t);
                        }
                    } else {
                        if (mLvyin != null) {
                            mLvyin.setReadText(t);
                        }
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else {
            // The SDK's error message is shown in the view's error text.
            mLvyin.showerrorText(e.getMessage());
        }
    }
}
