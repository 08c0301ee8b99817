/*
 * A TextView that draws its own text instead of calling super.onDraw. It paints the text in white,
 * breaks it into lines of characters that fit the view width minus 15dp, and draws each line at
 * x=0 with a fixed line step.
 */
package com.lansalia.voiceaiexperience.customview.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.customview.DimenUtil;

@SuppressLint("AppCompatCustomView")
public class JustifyTextView extends TextView {
    public JustifyTextView(Context context) {
        super(context);
    }

    public JustifyTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public JustifyTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        String str = getText().toString();
        TextPaint currentPaint = getPaint();
        Paint.FontMetrics fontMetrics = currentPaint.getFontMetrics();
        // The first baseline sits one full glyph height (descent - ascent) below the top, so the
        // ascent of the first line is not clipped.
        float baseline = fontMetrics.descent - fontMetrics.ascent;
        // This changes the view's own shared paint to opaque white on every draw, so any text
        // color set on the view is overridden.
        currentPaint.setColor(0xffffffff); //设置画笔颜色
        currentPaint.setTextSize(getTextSize());
        // 根据控件宽度自动分行
        String[] split = autoSplit(str, currentPaint, getWidth()- DimenUtil.dp2px(getContext(),15));
        for (String aSplit : split) {
            // Each further line moves down by leading plus glyph height, the same step used for
            // the first line.
            canvas.drawText(aSplit, 0, baseline, getPaint());
            baseline += (fontMetrics.leading + fontMetrics.descent - fontMetrics.ascent);
        }
    }

    /**
     * Breaks text by characters, not words. It returns the whole string as one element when it
     * already fits.
     */
    private String[] autoSplit(String content, Paint p, float width) {
        int length = content.length();
        float textWidth = p.measureText(content);
        if (textWidth <= width){
            return new String[]{content};
        }

        int start = 0, end = 1, i = 0;
        // The array is sized from the total width. For example, text 250 wide with a width of 100
        // gives ceil(2.5) = 3 slots.
        int lines = (int) Math.ceil(textWidth / width);
        String[] lineTexts = new String[lines];
        while (start < length) {
            // The run grows one character at a time. Once start..end measures wider than width,
            // that run, including the character that crossed the limit, becomes a line, and the
            // next line starts at end.
            if (p.measureText(content, start, end) > width) { //文本宽度超出控件宽度时
                lineTexts[i++] = (String) content.subSequence(start, end);
                start = end;
            }
            // When end reaches the string length, whatever remains after the last stored line is
            // written into the current slot and the loop stops.
            if (end == length) { //不足一行的文本
                lineTexts[i] = (String) content.subSequence(start, end);
                break;
            }
            end += 1;
        }
        return lineTexts;
    }
}
