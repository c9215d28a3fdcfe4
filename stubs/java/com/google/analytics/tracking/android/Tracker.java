/*
 * Stand-in for com.google.analytics.tracking.android.Tracker of the Google Analytics v2 SDK, which
 * no registry serves. Only the members the app calls. Events are kept in memory, where a test can
 * read them, unless the app has opted out; nothing is sent.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    Tracker() {
    }

    /**
     * Kept as "category/action/label/value". Dropped while the app is opted out, as the SDK drops
     * hits then.
     */
    public void sendEvent(final String category, final String action, final String label, final Long value) {
        if (!GoogleAnalytics.getInstance(null).getAppOptOut()) {
            events.add(category + "/" + action + "/" + label + "/" + value);
        }
    }

    public List<String> getEvents() {
        return events;
    }
}
