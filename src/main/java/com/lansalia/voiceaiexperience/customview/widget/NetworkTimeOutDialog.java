/*
 * A dialog with one message and one confirm button, styled by R.style.TimeOutDialog. Touching
 * outside the dialog does not cancel it. onCreate inflates the layout, finds the two views,
 * applies any message set earlier, and then wires the button to the optional yes listener.
 */
package com.lansalia.voiceaiexperience.customview.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;

public class NetworkTimeOutDialog extends Dialog {
    private TextView messageTv;
    private Button yes;

    /**
     * yesStr is never read. messageStr is applied only once, in initData.
     */
    private String messageStr, yesStr;

    private onYesOnclickListener yesOnclickListener;

    public void setYesOnclickListener(onYesOnclickListener yesOnclickListener) {
        this.yesOnclickListener = yesOnclickListener;
    }

    public NetworkTimeOutDialog(Context context) {
        super(context, R.style.TimeOutDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_timeout_dialog);
        // The steps must keep this order: the views exist only after setContentView, and initData
        // and initEvent both dereference them.
        setCanceledOnTouchOutside(false);
        initView();
        initData();
        initEvent();

    }

    private void initEvent() {
        //设置按钮监听
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the button does nothing. The dialog is not dismissed here,
                // so the listener must close it.
                if (yesOnclickListener != null) {
                    yesOnclickListener.onYesClick();
                }
            }
        });

    }

    private void initData() {
        //如果设置了message
        if (messageStr != null) {
            messageTv.setText(messageStr);
        }
    }

    private void initView() {
        messageTv = findViewById(R.id.str);
        yes = findViewById(R.id.ok);
    }

    /**
     * 从外界Activity为Dialog设置dialog的message
     */
    public void setMessage(String message) {
        // Only stored here. It reaches the TextView in onCreate, so it must be set before the
        // dialog is first created; later calls do not update the shown text.
        this.messageStr = message;
    }

    /**
     * 设置确定按钮的回调
     */
    public interface onYesOnclickListener {
        public void onYesClick();
    }

}
