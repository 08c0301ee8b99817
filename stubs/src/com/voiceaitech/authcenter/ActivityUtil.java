/*
 * Stand-in for ActivityUtil of the maker's auth-center library (com.voiceaitech.authcenter),
 * which is not served. It tracks the app's activities for real: App registers it as an
 * ActivityLifecycleCallbacks; it keeps the live activities in creation order and the last resumed
 * one, and can start a screen while finishing all the others.
 */
package com.voiceaitech.authcenter;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityUtil implements Application.ActivityLifecycleCallbacks {
    private static final ActivityUtil ourInstance = new ActivityUtil();

    public static ActivityUtil getInstance() {
        return ourInstance;
    }

    /**
     * Live activities, oldest first.
     */
    public List<Activity> activities = new ArrayList<>();

    private Activity currentact;

    private ActivityUtil() {
    }

    /**
     * The last resumed activity that is still alive, else the newest live one (null when none).
     */
    public Activity getCurrentact() {
        if (currentact != null) {
            return currentact;
        }
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Starts intent from activity, then finishes every tracked activity.
     */
    public void finishToStartActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        for (Activity a : new ArrayList<>(activities)) {
            a.finish();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentact = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        if (currentact == activity) {
            currentact = null;
        }
    }
}
