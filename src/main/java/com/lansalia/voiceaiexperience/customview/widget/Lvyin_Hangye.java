/*
 * A toggle-style record button built on lvyin. Each tap on the inner image flips statue between 0
 * (idle) and 1 (recording). A tap to recording starts the animation, calls onDown and shows the
 * stop icon. A tap back to idle cancels the animation, calls onUp and shows the record icon. The
 * view does not take touch events itself, and the listener must be a WatchViewListenter_H.
 */
package com.lansalia.voiceaiexperience.customview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lansalia.voiceaiexperience.R;

public class Lvyin_Hangye extends lvyin implements View.OnClickListener {

    ImageView imageView;
    WatchViewListenter_H listenter_h;
    /**
     * 0 means idle and 1 means recording. changestatue reacts only to these two values.
     */
    int statue;

    public Lvyin_Hangye(Context context) {
        super(context);
    }

    public Lvyin_Hangye(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Lvyin_Hangye(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The image is looked up only after super.init has run. If R.id.image is not found,
     * setOnClickListener throws NullPointerException.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        imageView = findViewById(R.id.image);
        imageView.setOnClickListener(this);
    }

    @Override
    public Config getDefault(Context context) {
        lvyin.Config def = super.getDefault(context);
        def.st1 = this.context.getString(R.string.clicklvyin);
        def.st2 = this.context.getString(R.string.clickstoplvyin);
        return def;
    }

    @Override
    public void setError(boolean error) {
        // On error the state drops back to idle. The icon is not changed and onUp is not called
        // here.
        super.setError(error);
        if (error) {
            setStatue(0);
        }
    }

    /**
     * Goes through getListenter, so the result is never null once called.
     */
    public WatchViewListenter_H getListenter_h() {
        return (WatchViewListenter_H) getListenter();
    }

    public void setListenter_h(WatchViewListenter_H listenter_h) {
        this.listenter_h = listenter_h;
    }


    @Override
    public void setListenter(WatchViewListenter listenter) {
        // Any other listener type, and null as well (instanceof is false for null), throws
        // ClassCastException.
        if (listenter instanceof Lvyin_Hangye.WatchViewListenter_H) {
            setListenter_h((WatchViewListenter_H) listenter);
        } else {
            throw new ClassCastException("the type is not WatchViewListenter_H");
        }
    }

    @Override
    public WatchViewListenter getListenter() {
        // Installs a do-nothing listener the first time it is needed. Callers such as changestatue
        // can then call onDown and onUp without null checks.
        if (listenter_h == null) {
            // 未设置监听时使用空实现
            listenter_h = new WatchViewListenter_H() {
                @Override
                public void onPrepare() {
                }

                @Override
                public void onLongtap() {
                }

                @Override
                public void onMoveUp() {
                }

                @Override
                public void onMoveCancel() {
                }

                @Override
                public void onDown() {
                }

                @Override
                public void onUp() {
                }
            };
        }
        return listenter_h;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public int getStatue() {
        return statue;
    }

    protected void setStatue(int statue) {
        this.statue = statue;
    }



    /**
     * Hides a visible error text and cancels its timer before toggling. The timer is cancelled
     * only when errortext is not null.
     */
    @Override

    public void onClick(View v) {
        if (errortext != null) {
            errortext.setVisibility(GONE);
            if (timer != null)
                timer.cancel();
        }
        changestatue();
    }

    /**
     * The state is flipped first, and the second block then acts on the new value. For example, a
     * tap at 0 sets 1, starts the animation, calls onDown and shows the stop icon.
     */
    public void changestatue() {

        if (getStatue() == 0) {
            setStatue(1);
        }
        else if (getStatue() == 1) {
            setStatue(0);
        }


        if (getStatue() == 0) {
            cancelAnimation();
            getListenter_h().onUp();
            imageView.setImageResource(R.mipmap.lvyin);

        }
        else if (getStatue() == 1) {
            starAnimation();
            getListenter_h().onDown();
            imageView.setImageResource(R.mipmap.stop);

        }

    }

    @Override
    protected void cancelAnimation() {
        // Any cancellation also resets statue to 0, so the next tap starts recording again.
        super.cancelAnimation();
        setStatue(0);
    }

    /**
     * Returning false from both touch methods lets touches go to the child image, where the click
     * listener lives, and leaves them unconsumed by this view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }


    /**
     * Adds the tap start and stop callbacks that changestatue calls to the base listener.
     */
    public interface WatchViewListenter_H extends lvyin.WatchViewListenter {
        public void onDown();

        public void onUp();
    }

}
