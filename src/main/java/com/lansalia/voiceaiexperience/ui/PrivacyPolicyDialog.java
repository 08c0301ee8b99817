/*
 * A themed dialog with a title, a message that may contain clickable spans, and two buttons whose
 * actions are forwarded to optional listeners. Callers set the text and listeners through the
 * setters. onCreate then inflates the layout, finds the views, copies any non-null text into them,
 * and wires the clicks. Because the text is applied only in onCreate, setters called after the
 * dialog has been created do not update what is shown.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;

class PrivacyPolicyDialog extends Dialog {
    private TextView positive, negative, message, title;
    private onPositiveListener positiveListener;
    private onNegativeListener negativeListener;
    private String str_positive_btn;
    private String str_negative_btn;
    private String str_title;
    private SpannableStringBuilder str_message;

    /**
     * A null label keeps the earlier label, or the layout default, while the listener is always
     * replaced, so passing null clears it. setNegativeListener follows the same rule.
     */
    public void setPositiveListener(String str_positive_btn, onPositiveListener positiveListener) {
        if (str_positive_btn != null) {
            this.str_positive_btn = str_positive_btn;
        }
        this.positiveListener = positiveListener;
    }

    public void setNegativeListener(String str_negative_btn, onNegativeListener negativeListener) {
        if (str_negative_btn != null) {
            this.str_negative_btn = str_negative_btn;
        }
        this.negativeListener = negativeListener;
    }

    public void setTitle(String str_title) {
        this.str_title = str_title;
    }

    public void setMessage(SpannableStringBuilder str_message) {
        this.str_message = str_message;
    }

    /**
     * Applies the PrivacyPolicyDialog style to every instance.
     */
    public PrivacyPolicyDialog(@NonNull Context context) {
        super(context, R.style.PrivacyPolicyDialog);
    }

    //弹窗的内容
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * 设置内容显示
         */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_dialog);
        //点击外部区域关闭
        setCanceledOnTouchOutside(true);
        // The views must be found before initData and initEvent use them, and that must happen
        // after setContentView.
        initView();

        initData();

        initEvent();

    }

    public void initView() {
        positive = findViewById(R.id.positive);
        negative = findViewById(R.id.negative);
        message = findViewById(R.id.message);
        title = findViewById(R.id.title);
    }

    /**
     * Only non-null fields are applied, so unset parts keep the text from the layout.
     */
    public void initData() {
        if (str_message != null) {
            message.setText(str_message, TextView.BufferType.SPANNABLE);
            // LinkMovementMethod is needed for ClickableSpans in the message to react to taps. The
            // transparent highlight keeps a tapped span from showing a colored background.
            message.setMovementMethod(LinkMovementMethod.getInstance());
            message.setHighlightColor(Color.TRANSPARENT);
        }
        if (str_title != null) {
            title.setText(str_title);
        }
        if (str_positive_btn != null) {
            positive.setText(str_positive_btn);
        }
        if (str_negative_btn != null) {
            negative.setText(str_negative_btn);
        }
    }


    /**
     * The handlers only call the listeners. Nothing here dismisses the dialog, and a null listener
     * makes the click do nothing.
     */
    public void initEvent() {
        //按钮点击事件回调
        positive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (positiveListener != null) {
                    positiveListener.onPositiveClick();
                }
            }
        });

        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onNegativeClick();

                }
            }
        });
    }

    /**
     * 利用回调监听dialog中按钮的点击事件
     */
    public interface onPositiveListener {
        public void onPositiveClick();
    }

    /**
     * 利用回调监听dialog中按钮的点击事件
     */
    public interface onNegativeListener {
        public void onNegativeClick();
    }
}
