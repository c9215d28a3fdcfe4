/*
 * Stand-in for the obfuscated class com.google.analytics.tracking.android.n of the Google Analytics
 * v2 SDK, which no registry serves. Only the members the app calls: b() gives the tracking entry
 * point and a(category, action, label, value) sends an event through the EasyTracker's Tracker.
 */
package com.google.analytics.tracking.android;

public class n {
    private static final n instance = new n();

    private n() {
    }

    public static n b() {
        return instance;
    }

    public void a(final String category, final String action, final String label, final Long value) {
        EasyTracker.getTracker().sendEvent(category, action, label, value);
    }
}
