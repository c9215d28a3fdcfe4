/*
 * Receives a broadcast and compares its VIEW_STATUS string extra with "open". The extra must be
 * present, because equals is called on the returned value.
 */
package com.draratro.drbd.tablet.reader.st.other.summary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SummaryViewBookmarksReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        if (intent.getStringExtra("com.draratro.intent.extra.favorites.VIEW_STATUS").equals("open")) {
        }
    }
}
