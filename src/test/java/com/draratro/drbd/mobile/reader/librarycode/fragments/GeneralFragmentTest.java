/*
 * Drives the global settings activity to its General page and checks that the page's opt-out and
 * opt-in buttons flip two flags at once, the analytics SDK's app-level opt-out and the app's own
 * tracking flag in SessionManager, always in opposite directions.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.GlobalSettingsActivity;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.google.analytics.tracking.android.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class GeneralFragmentTest {

    /**
     * The settings screen switches to the General page, whose opt-out and opt-in choices reach
     * the analytics SDK.
     */
    @Test
    public void generalPageSetsTheAnalyticsOptOut() {
        ReaderApp app = LibraryTestEnv.start();
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class,
                new Intent(app, GlobalSettingsActivity.class)).setup().get();

        ListView pages = LibraryTestEnv.find(activity.getWindow().getDecorView(), ListView.class);
        // Position 2 of the page list is the entry that shows GeneralFragment. The click posts the
        // fragment change, so the main looper must be idled before the container holds it.
        shadowOf(pages).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.settings_container) instanceof GeneralFragment);

        // Opting out sets the SDK's opt-out to true and turns SessionManager's tracking off, so
        // the two flags read as opposites.
        activity.findViewById(ViewIds.opt_out_button).performClick();
        assertTrue(GoogleAnalytics.getInstance(activity).getAppOptOut());
        assertFalse(SessionManager.isUserDataTrackingEnabled());

        // Opting back in reverses both, which shows the buttons toggle the state and do not only
        // ever set one value.
        activity.findViewById(ViewIds.opt_in_button).performClick();
        assertFalse(GoogleAnalytics.getInstance(activity).getAppOptOut());
        assertTrue(SessionManager.isUserDataTrackingEnabled());
    }
}
