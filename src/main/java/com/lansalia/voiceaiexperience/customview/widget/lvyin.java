/*
 * Implements a press-and-hold button made of a prompt label, a reading text and animated rings. A
 * touch that starts inside imagelay is intercepted. If the finger stays down 150 ms while the
 * label shows st1, starAnimation shows and loops the rings, switches the label to st2, grows the
 * reading text and reports onLongtap. Lifting, a system cancel or a 40 dp upward swipe stops it
 * through cancelAnimation and reports onMoveUp or onMoveCancel. reset returns everything to the
 * idle st1 state and is called after most state changes, moving to the main thread when needed;
 * setProgress and showProgress switch to a progress bar labelled st3, and showerrorText shows a
 * message that is hidden again after 3 seconds.
 */
package com.lansalia.voiceaiexperience.customview.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.Logger;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.DimenUtil;
import com.lansalia.voiceaiexperience.customview.MainHandler;
import com.lansalia.voiceaiexperience.customview.TextUtils;
import com.lansalia.voiceaiexperience.customview.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class lvyin extends LinearLayout {
    /**
     * Text sizes are in sp, the unit TextView.setTextSize(float) uses; changeStr picks a start/end
     * pair from them for the 300 ms growth animation.
     */
    static float textSizeMedium = 40;
    static float textSizeSmall = 30;
    static float textSizeLarge = 54;
    float x = 0;
    float y = 0;
    /**
     * Where the current gesture began: 1 inside imagelay, 2 inside youtext, 0 elsewhere.
     * onInterceptTouchEvent sets it on each ACTION_DOWN, and onTouchEvent handles only gestures
     * with 1.
     */
    int downthe = 0;
    /**
     * True while the finger is down and the gesture has not been released, cancelled or swiped up;
     * the 150 ms delayed check in onTouchEvent starts the animation only if it is still true.
     */
    boolean shutdown = false;
    private View huan12;
    private LinearLayout imagelay;
    private View huan21;
    private View huan22;
    private View huan23;
    private TextView youtext;
    private CustomCircleProgressBar progress;
    private View huan11;

    private TextView str;
    private TextView ts;
    private Animation animation21;
    private Animation animation22;
    private Animation animation23;
    private Animation animation11;
    private Animation animation12;
    /**
     * Text size animator for str, rebuilt by changeStr on every call and started by starAnimation.
     */
    private ValueAnimator anim;
    /**
     * Set by cancel() so onTouchEvent ignores the rest of the current gesture; the next
     * ACTION_DOWN clears it.
     */
    protected boolean cancel;
    private Config defa;
    /**
     * 200 dp in pixels, set in init; onMeasure uses it as the height offered under AT_MOST.
     */
    private float mMinHeight;
    WatchViewListenter listenter;
    protected TextView errortext;
    /**
     * Chooses a size range by content: text TextUtils.isNumber accepts grows 40 to 54 sp, or 50 to
     * 64 sp when exactly 13 characters long; text TextUtils.isShici accepts grows 30 to 40 sp;
     * anything else goes to changeStr2, which also wraps it. The start size is applied at once and
     * anim ends at the larger size when started. Example: an 11-digit number starts at 40 sp.
     */
    private void changeStr() {
        if ((TextUtils.isNumber(str.getText().toString().trim()))) {
            // The length is taken from the untrimmed text while the number test above uses the
            // trimmed one, so surrounding spaces change which size pair is chosen.
            if (str.getText().toString().length() == 13) {
                This.str.setTextSize(textSizeMedium + 10);
                anim = ValueAnimator.ofFloat(textSizeMedium + 10, textSizeLarge + 10);
            } else {
                This.str.setTextSize(textSizeMedium);
                anim = ValueAnimator.ofFloat(textSizeMedium, textSizeLarge);
            }
        } else if (TextUtils.isShici(str.getText().toString().trim())) {
            anim = ValueAnimator.ofFloat(textSizeSmall, textSizeMedium);
            This.str.setTextSize(textSizeSmall);
        } else {
            changeStr2();
            return;
        }
        // Before the first layout getWidth() is 0 and the width is left as it is; onSizeChanged
        // calls this again once a width exists.
        if (getWidth() > 0) {
            This.str.getLayoutParams().width = getWidth();
        }

        anim.setDuration(300);//动画的持续时间
        anim.removeAllUpdateListeners();
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //为目标对象的属性赋值
                float value = (float) animation.getAnimatedValue();
                This.str.setTextSize(value);
            }
        });
    }

    /**
     * Inserts line breaks so each line fits maxWidth pixels as measured with the view's current
     * Paint, that is at its current text size. Lines that already fit are kept; longer ones are
     * filled character by character and broken before the first character that would overflow.
     * Example with maxWidth 100 and every character 30 px wide: "abcd" gives widths 30, 60, 90,
     * 120, so a break goes before d and the result is "abc\nd".
     */
    private String autoSplitText(final TextView tv, float maxWidth) {
        final String rawText = tv.getText().toString(); //原始文本
        final Paint tvPaint = tv.getPaint(); //paint，包含字体等信息

        //将原始文本按行拆分
        // 获取Text中的换行符
        String[] rawTextLines = rawText.replaceAll("\r", "").split("\n");

        StringBuilder sbNewText = new StringBuilder();
        for (String rawTextLine : rawTextLines) {
            if (tvPaint.measureText(rawTextLine) <= maxWidth) {
                //如果整行宽度在控件可用宽度之内，就不处理了
                sbNewText.append(rawTextLine);
            } else {
                //如果整行宽度超过控件可用宽度，则按字符测量，在超过可用宽度的前一个字符处手动换行
                float lineWidth = 0;
                for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
                    char ch = rawTextLine.charAt(cnt);

                    float charWidth = tvPaint.measureText(String.valueOf(ch));
                    lineWidth += charWidth;
                    // a character wider than the whole line is still placed on its own line
                    if (lineWidth <= maxWidth || lineWidth == charWidth) {
                        sbNewText.append(ch);
                    } else {
                        sbNewText.append("\n");
                        lineWidth = 0;
                        // Stepping back makes the loop measure the same character again as the
                        // first one on the new line instead of losing it.
                        --cnt;
                    }
                }
            }

            // Each source line is closed with a newline here, so "a\n\nb" builds "a\n\nb\n" before
            // the last one is trimmed below.
            sbNewText.append("\n");
        }

        //把结尾多余的\n去掉
        if (!rawText.endsWith("\n")) {
            sbNewText.deleteCharAt(sbNewText.length() - 1);
        }

        return sbNewText.toString();
    }

    private void changeStr2() {

        // Both language branches set the same 30 to 40 sp range.
        if (App.getApp().getLanguage().equals("en")) {
            This.str.setTextSize(textSizeSmall);
            anim = ValueAnimator.ofFloat(textSizeSmall, textSizeMedium);
        } else {
            This.str.setTextSize(textSizeSmall);
            anim = ValueAnimator.ofFloat(textSizeSmall, textSizeMedium);
        }
        // Lines are wrapped at width / 1.6 while the text is still at textSizeSmall. The animation
        // later grows the text from 30 to 40 sp. For example, a width of 1080 px wraps at 675 px,
        // which scales to about 900 px at the larger size and still fits in 1080. Before the first
        // layout there is no width yet: onSizeChanged wraps the text once the view has it.
        if (getWidth() > 0) {
            This.str.getLayoutParams().width = (int) (getWidth() /1.6);
            // The wrapped text, with its inserted newlines, replaces str's text, so later calls
            // wrap text that already contains these breaks.
            This.str.setText(autoSplitText(This.str, This.str.getLayoutParams().width));
            // After wrapping, the layout width goes back to the full view width so the growing
            // text has room.
            This.str.getLayoutParams().width = getWidth();
        }
        anim.setDuration(300);//动画的持续时间
        anim.removeAllUpdateListeners();

        float textsize = This.str.getTextSize();
        int height = This.str.getLayoutParams().width;
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //为目标对象的属性赋值
                float value = (float) animation.getAnimatedValue();
                This.str.setTextSize(value);
            }
        });
    }
    Context context;

    public lvyin(Context context) {
        super(context);
        init(context);
    }

    public lvyin(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public lvyin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Under AT_MOST the size offered by the parent is replaced with mMinHeight (200 dp) and
        // the mode kept, so the view measures up to 200 dp whatever the parent offered; EXACTLY
        // and UNSPECIFIED specs pass through unchanged.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMode == MeasureSpec.AT_MOST ? (int) mMinHeight : heightSize, heightMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An old width of 0 means the first layout; changeStr is posted so its width-dependent
        // sizing and wrapping run with the real width.
        if (oldw == 0) {
            post(This::changeStr);
        }
    }

    Config config;
    public Config getConfig() {
        // Without a set config, the lazily built default from string resources is used.
        return config==null?getDefault(context):config;
    }

    public void setConfig(Config config) {
        this.config = config;
        // reset applies the new st1 label and youtext visibility at once.
        reset();
    }


    public WatchViewListenter getListenter() {
        // With no listener set, a fresh one that only logs each callback is returned on each call,
        // so callers never get null.
        return listenter==null?new WatchViewListenter() {
            @Override
            public void onMoveUp() {
                Logger.i("widget:lvyin","onMoveUp");
            }

            @Override
            public void onPrepare() {
                Logger.i("widget:lvyin","onPrepare");
            }

            @Override
            public void onMoveCancel() {
                Logger.i("widget:lvyin","onMoveCancel");
            }

            @Override
            public void onLongtap() {
                Logger.i("widget:lvyin","onLongtap");
            }
        }:listenter;
    }

    public void setListenter(WatchViewListenter listenter) {
        this.listenter = listenter;
        reset();
    }

    /**
     * st1 is the idle label, and iscan only lets a press start while it shows; st2 is shown while
     * the rings animate and st3 while the progress bar shows. youtext controls youtext's
     * visibility and canmovecancel allows cancelling by swiping up.
     */
    public static class Config {
        public boolean canmovecancel;
        public String st1;
        public String st2;
        public String st3;
        public boolean youtext;

        public Config(String st1, String st2, String st3, boolean youtext, boolean canmovecancel) {
            this.st1 = st1;
            this.st2 = st2;
            this.st3 = st3;
            this.youtext = youtext;
            this.canmovecancel = canmovecancel;
        }
        public Config() {
        }

    }

    /**
     * Alias for this used throughout, including inside lambdas and anonymous classes; as a field
     * initializer it is set before init runs from the constructors.
     */
    private lvyin This = this;

    public Config getDefault(Context context) {
        // Built once and cached in defa; later calls return the same object even with a different
        // context.
        if (defa == null) {
            defa = new Config();
            defa.st1 = context.getString(R.string.defast1);
            defa.st2 = context.getString(R.string.defast2);
            defa.st3 = context.getString(R.string.defast3);
            defa.youtext = false;
            defa.canmovecancel = true;
        }
        return defa;
    }

    /**
     * null or empty hides str; in every case changeStr then recomputes the size range for the
     * current text.
     */
    public void setReadText(String obj) {
        if (obj == null || obj.length() == 0) {
            str.setVisibility(GONE);
        } else {
            str.setVisibility(VISIBLE);
            str.setText(obj);
        }
        This.changeStr();
    }

    public String getReadText() {
        if (str != null) {
            return str.getText().toString();
        }
        return null;
    }

    boolean iscancel;
    protected Timer timer;

    /**
     * Posted to the view's thread. iscancel stops the end listeners from restarting the looped
     * rings and skips the 750 ms delayed start of huan12; animationstatue 0 makes later UP, CANCEL
     * and MOVE events skip their callbacks.
     */
    protected void cancelAnimation() {
        post(() -> {
            This.iscancel = true;
            This.animationstatue = 0;
            This.animation12.cancel();
            This.animation11.cancel();
            This.animation23.cancel();
            This.animation21.cancel();
            This.animation22.cancel();
            if (anim != null) {
                anim.cancel();
            }
            This.reset();
        });
    }

    /**
     * Enters state 2: reset clears the rings, then the label shows st3 and the progress bar
     * appears.
     */
    public void showProgress() {
        This.reset();
        currentstatue = 2;
        ts.setText(getConfig().st3);
        progress.setVisibility(VISIBLE);
    }
    /**
     * Stops an active hold as if the finger lifted, reporting onMoveUp, and sets cancel so
     * onTouchEvent ignores the rest of this gesture until the next ACTION_DOWN.
     */
    public void cancel(){
        if(animationstatue==1){
            cancelAnimation();
            getListenter().onMoveUp();
        }
        cancel=true;
    }
    public boolean isError() {
        return error;
    }

    boolean error;

    /**
     * true stops any animation; false hides the error text and cancels its hide timer.
     */
    public void setError(boolean b) {
        error = b;
        if (b) {
            cancelAnimation();
        } else {
            errortext.setVisibility(GONE);
            if(timer!=null){
                timer.cancel();
            }
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so while error is set the view takes no
        // gesture.
        if (error) {
            reset();
            return false;
        }
        // Only gestures that onInterceptTouchEvent saw start inside imagelay are handled.
        if (downthe != 1) {
            return false;
        }
        if (errortext != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            This.errortext.setVisibility(GONE);
            if(timer!=null){
            timer.cancel();
            }
        }
        // After cancel() only a new ACTION_DOWN is processed.
        if(cancel&&event.getAction()!=MotionEvent.ACTION_DOWN){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                cancel=false;
                x = event.getX();
                y = event.getY();

                This.shutdown = true;
                getListenter().onPrepare();
                // The finger must be held 150 ms: the animation starts only if shutdown is still
                // true, the label still shows st1 and no error was set meanwhile. A quick tap
                // releases first and clears shutdown, so only onPrepare is reported.
                postDelayed(() -> {
                    if (This.shutdown) {
                        if (iscan()) {
                            if (!error) {
                                This.starAnimation();
                                getListenter().onLongtap();
                            }
                        }
                    }
                }, 150);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                This.shutdown = false;
                if(animationstatue==1) {
                    This.cancelAnimation();
                    getListenter().onMoveCancel();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                This.shutdown = false;
                if(animationstatue==1) {
                    This.cancelAnimation();
                    getListenter().onMoveUp();
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {

                // The finger must be above the down point by more than 40 dp, the pixel distance
                // converted by DimenUtil.px2dp; moving down never cancels. shutdown is cleared
                // even before the 150 ms delay ends, so an early swipe prevents the start.
                if (getConfig().canmovecancel && event.getY() < y && DimenUtil.px2dp(getContext(), (int) Math.abs(event.getY() - y)) > 40) {
                    This.shutdown = false;
                    if(animationstatue==1){cancelAnimation();
                        getListenter().onMoveCancel();
                    }
                }
                break;
            }

        }

        return true;
    }

    /**
     * True only while the label shows st1, so not during the st2 animation or the st3 progress
     * state.
     */
    protected boolean iscan() {
        return ts.getText().equals(getConfig().st1);
    }

    /**
     * On ACTION_DOWN the touch position sets downthe: inside imagelay the whole gesture is
     * intercepted and goes to onTouchEvent; inside youtext or elsewhere it goes to the children as
     * usual. Later events are intercepted only when downthe is 1.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            if (downthe == 1) {
                return true;
            }
        } else {
            if (ViewUtils.inRangeOfView(This.imagelay, event)) {
                downthe = 1;
                return true;
            } else if (ViewUtils.inRangeOfView(This.youtext, event)) {
                downthe = 2;
            } else {
                downthe = 0;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * 1 from starAnimation until the posted part of cancelAnimation sets it to 0; the touch
     * handlers report release or cancel only while it is 1.
     */
    protected int animationstatue;

    /**
     * 0 after reset, 1 while animating, 2 after showProgress.
     */
    int currentstatue;

    public void reset() {
        // Called off the main thread, the reset is posted to run on it instead, since views may
        // only be changed there.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            post(() -> {
                This.reset();
            });
        } else {
            currentstatue = 0;
            This.huan21.setVisibility(GONE);
            This.huan11.setVisibility(GONE);
            This.huan12.setVisibility(GONE);
            This.huan22.setVisibility(GONE);
            This.huan23.setVisibility(GONE);
            This.progress.setVisibility(GONE);
            This.huan11.clearAnimation();
            This.huan12.clearAnimation();
            This.huan21.clearAnimation();
            This.huan22.clearAnimation();
            This.huan23.clearAnimation();
            This.progress.clearAnimation();
            This.str.clearAnimation();
            // Also puts the text size back at the start of its range, undoing any growth anim
            // made.
            This.changeStr();
            This.ts.setText(getConfig().st1);
            This.youtext.setVisibility(getConfig().youtext ? VISIBLE : GONE);
            progress.setProgress(0);
        }
    }

    public void setProgress(int progress) {
        // Posted so it may be called from any thread; at 100 or more the view returns to idle 100
        // ms later.
        post(() -> {
            This.progress.setVisibility(VISIBLE);
            This.ts.setText(getConfig().st3);
            This.progress.setProgress(progress);
            if (progress >= 100) {
                postDelayed(This::reset, 100);
            }
        });
    }

    /**
     * animation11 and animation12 come from one resource but are separate objects. huan12 starts
     * 750 ms after huan11, so the two looping rings are staggered, and that start is skipped if
     * cancelAnimation ran meanwhile.
     */
    public void starAnimation() {
        This.animationstatue = 1;
        currentstatue = 1;
        This.huan21.setVisibility(VISIBLE);
        This.huan11.setVisibility(VISIBLE);
        This.huan12.setVisibility(VISIBLE);
        This.huan22.setVisibility(VISIBLE);
        This.huan23.setVisibility(VISIBLE);
        This.iscancel = false;
        This.huan11.startAnimation(This.animation11);

        MainHandler.getMainHandler().postDelayed(() -> {
            if (This.iscancel) {
                return;
            }
            This.huan12.startAnimation(This.animation12);
        }, 750);
        This.huan21.startAnimation(This.animation21);
        This.huan22.startAnimation(This.animation22);
        This.huan23.startAnimation(This.animation23);
        This.ts.setText(getConfig().st2);
        // Grows str's text over 300 ms through the range changeStr chose.
        anim.start();
    }

    protected void init(Context context) {
        // 200 dp in pixels at this screen's density, for example 600 px at density 3.
        mMinHeight = DimenUtil.dp2px(context, 200);
        this.context = context;
        // Attaches the inflated layout to this view as its children, so initView can find them
        // with findViewById.
        LayoutInflater.from(this.context).inflate(R.layout.lvyin, This, true);
        initView();

    }

    public interface WatchViewListenter {
        void onLongtap();

        void onMoveCancel();

        void onMoveUp();

        void onPrepare();
    }

    /**
     * null only resets. Otherwise the message shows and a new Timer hides it after 3000 ms unless
     * error is set by then. A previous Timer is cancelled first so an older message's hide cannot
     * cut a newer one short. TimerTask runs on the timer's own thread, so the hide is posted back
     * to the view.
     */
    public void showerrorText(String errorText) {
        reset();
        if(errorText!=null) {
            errortext.setVisibility(VISIBLE);
            Logger.e("errortext",errorText);
            errortext.setText(errorText);
            if(timer!=null){
                timer.cancel();
            }
            timer = new Timer();
            final Timer own = timer;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    errortext.post(() -> {
                        if (!error) {
                            errortext.setVisibility(GONE);
                        }
                    });
                    // Its only task done, the timer ends its thread.
                    own.cancel();
                }
            }, 3000);
        }
    }

    private void initView() {
        This.huan12 = findViewById(R.id.huan12);
        This.imagelay = findViewById(R.id.imagelay);
        This.progress = findViewById(R.id.progress);
        This.huan21 = findViewById(R.id.huan21);
        This.huan22 = findViewById(R.id.huan22);
        This.huan23 = findViewById(R.id.huan23);
        This.str = findViewById(R.id.str);
        This.ts = findViewById(R.id.ts);
        This.youtext = findViewById(R.id.youtext);
        This.errortext = findViewById(R.id.errortext);
        This.huan11 = findViewById(R.id.huan11);
        This.animation21 = AnimationUtils.loadAnimation(context, R.anim.scalexy1);
        This.animation22 = AnimationUtils.loadAnimation(context, R.anim.scalexy2);
        This.animation23 = AnimationUtils.loadAnimation(context, R.anim.scalexy3);
        This.animation11 = AnimationUtils.loadAnimation(context, R.anim.scalexy11);
        This.animation12 = AnimationUtils.loadAnimation(context, R.anim.scalexy11);
        Logger.e("a", DimenUtil.sp2px(context, textSizeMedium) + "");
        This.changeStr();

        // The end listeners restart each ring animation, looping it until iscancel is set.
        animation11.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (This.iscancel) {
                    return;
                }
                This.huan11.startAnimation(This.animation11);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        animation12.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (This.iscancel) {
                    return;
                }
                This.huan12.startAnimation(This.animation12);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Puts the view in its idle st1 state once views and animations exist.
        reset();
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override

            public void onGlobalLayout() {
                // If the view's bottom is at the screen's bottom, screenheight - getHeight() is
                // its top, so the margin puts str's top 85 dp above the screen's middle. Example:
                // screen 2000 px, view 1600 px, density 3: 1000 - 400 - 255 = 345 px. A result
                // below 40 px is raised to 40 px.
                int margintop = App.PhoneInfo.screenheight/2 - (App.PhoneInfo.screenheight - getHeight())-DimenUtil.dp2px(getContext(), 170)/2;
                Logger.e("margintop",margintop+"");
                // The cast requires str's parent in the layout to be a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) str.getLayoutParams();
                params.setMargins(0, margintop<40?40:margintop, 0, 0);
                str.setLayoutParams(params);
                // Removed after the first layout, so the margin is computed once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
