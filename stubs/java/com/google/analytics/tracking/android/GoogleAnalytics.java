/*
 * Stand-in for com.google.analytics.tracking.android.GoogleAnalytics of the Google Analytics v2 SDK,
 * which no registry serves. Only the members the app calls. It keeps the app-level opt-out that it
 * is told and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance = null;

    private volatile boolean appOptOut = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(final Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(final boolean optOut) {
        appOptOut = optOut;
    }

    /**
     * The obfuscated name under which the app also sets the opt-out.
     */
    public void b(final boolean optOut) {
        setAppOptOut(optOut);
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }
}
