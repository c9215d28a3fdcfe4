/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker of the Google Analytics v2 SDK,
 * which no registry serves. Only the members the app calls. It hands out the one Tracker; the
 * activity start and stop, which the SDK turns into screen hits, send nothing here.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
    private static EasyTracker instance = null;

    private static final Tracker tracker = new Tracker();

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public void activityStart(final Activity activity) {
    }

    public void activityStop(final Activity activity) {
    }
}
