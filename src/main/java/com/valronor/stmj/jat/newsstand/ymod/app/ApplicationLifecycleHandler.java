/*
 * Counts the app's activities that are between onStart and onStop, once registered as lifecycle
 * callbacks on the Application, and reports the app as in the foreground while that count is above
 * zero.
 */
package com.valronor.stmj.jat.newsstand.ymod.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the foreground: true while at least one of its activities is started.
 */
public enum ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    INSTANCE;

    /**
     * Example: A starts (1), then B starts before A stops (2), then A stops (1); the count never
     * reaches zero while one activity replaces another.
     */
    private int startedActivityCount = 0;

    public boolean isAppInForeground() {
        return startedActivityCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
