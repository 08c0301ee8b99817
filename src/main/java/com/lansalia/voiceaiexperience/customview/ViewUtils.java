/*
 * Hit-testing helper that compares a touch's raw screen coordinates with the view's position from
 * getLocationOnScreen, so it works whichever view received the event.
 */
package com.lansalia.voiceaiexperience.customview;

import android.view.MotionEvent;
import android.view.View;

public class ViewUtils {
    /**
     * Whether the event's screen point falls inside the view's on-screen rectangle.
     */
    public static boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        // Edges count as inside, so a point exactly at x + width is in range.
        return !(ev.getRawX() < x || ev.getRawX() > (x + view.getWidth())
                || ev.getRawY() < y || ev.getRawY() > (y + view.getHeight()));
    }
}
