/*
 * An image view that ignores the size its parent offers and always measures itself as the full
 * screen width by a fixed 136:360 height ratio, reading the width from App.PhoneInfo.screenwidth.
 */
package com.lansalia.voiceaiexperience.customview.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.lansalia.voiceaiexperience.App;

public class DiyheightImageView extends AppCompatImageView {

    public DiyheightImageView(Context context) {
        super(context);
    }

    public DiyheightImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DiyheightImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // super.onMeasure runs first, and this call then replaces its result. Multiplying before
        // dividing keeps precision in int math: a screenwidth of 1080 gives 1080*136/360 = 408.
        setMeasuredDimension(App.PhoneInfo.screenwidth, App.PhoneInfo.screenwidth*136/360);
    }
}
