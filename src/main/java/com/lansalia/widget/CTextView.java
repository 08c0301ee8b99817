/*
 * Adds no behaviour to TextView. Its three constructors mirror TextView's, so the view can be
 * built in code or inflated from XML, with or without a default style.
 */
package com.lansalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text view that streaming speech-to-text writes its lines into.
 */
public class CTextView extends TextView {

    public CTextView(Context context) {
        super(context);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
