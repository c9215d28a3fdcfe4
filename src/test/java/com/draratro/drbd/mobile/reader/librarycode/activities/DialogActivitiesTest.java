/*
 * Drives four small activities that the router or store screens start, each built alone after
 * LibraryTestEnv.start sets up the app. Each test clicks the real button views found through
 * ViewIds, then checks the stored setting, the result code and that the activity is finishing, or
 * which activity it started next, so the button listeners are exercised end to end.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.reader.android.region.CountryEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class DialogActivitiesTest {

    /** RouterActivity asks with request code 41; OK stores the analytics choice. */
    @Test
    public void analyticsOptionOkStoresTheChoice() {
        ReaderApp app = LibraryTestEnv.start();
        // Built directly from an explicit intent, so only the result code set on the activity is
        // checked, not its delivery to a caller.
        GoogleAnalyticsOptionDialogActivity options = Robolectric.buildActivity(GoogleAnalyticsOptionDialogActivity.class,
                new Intent(app, GoogleAnalyticsOptionDialogActivity.class)).setup().get();

        ((CheckBox) options.findViewById(ViewIds.gaOptInCheckBox)).setChecked(true);
        // With the box checked, OK must leave both tracking flags agreeing: enabled true and
        // disabled false.
        options.findViewById(ViewIds.okButton).performClick();
        assertTrue(SessionManager.isUserDataTrackingEnabled());
        assertFalse(SessionManager.isUserDataTrackingDisabled());
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
        assertTrue(options.isFinishing());
    }

    /** WebStoreActivity shows the reminder with type 2; sign-in restarts the app at the router. */
    @Test
    public void signInReminderRestartsTheAppAtTheRouter() {
        ReaderApp app = LibraryTestEnv.start();
        Intent intent = new Intent(app, SignInReminderDialogActivity.class);
        // The extra key must match the string the activity reads; with type 2 the test expects no
        // continue button to be set up.
        intent.putExtra("Sign In Dialog Type", 2);
        SignInReminderDialogActivity reminder = Robolectric.buildActivity(SignInReminderDialogActivity.class, intent).setup().get();
        assertFalse(reminder.continueButton != null);

        reminder.findViewById(ViewIds.signInButton).performClick();
        // The next started activity must be the router; finishing the reminder alone would not
        // pass.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(RouterActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(reminder.isFinishing());
    }

    /** RouterActivity asks with request code 36; OK stores the checked region. */
    @Test
    public void regionDialogOkStoresTheCheckedRegion() {
        ReaderApp app = LibraryTestEnv.start();
        RegionSettingsDialogActivity regions = Robolectric.buildActivity(RegionSettingsDialogActivity.class,
                new Intent(app, RegionSettingsDialogActivity.class)).setup().get();

        RadioGroup group = (RadioGroup) regions.findViewById(ViewIds.regionRadioGroup);
        // Picks the radio button whose CountryEntry tag has region code CA; every child is cast to
        // RadioButton and its tag to CountryEntry, so any other child fails the cast.
        for (int i = 0; i < group.getChildCount(); ++i) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if ("CA".equals(((CountryEntry) button.getTag()).getRegionCode())) {
                button.setChecked(true);
            }
        }
        regions.findViewById(ViewIds.okButton).performClick();
        // Read back from preferences, proving OK persisted the choice rather than only returning
        // it.
        assertEquals("CA", app.getRegionManager().getRegionCodeFromPreferences(app));
        assertEquals(Activity.RESULT_OK, shadowOf(regions).getResultCode());
        assertTrue(regions.isFinishing());
    }

    /** A store page's library link closes the page and starts the app again at the router. */
    @Test
    public void storeLinkToTheLibraryRestartsAtTheRouter() {
        ReaderApp app = LibraryTestEnv.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sonyreader://library"));
        link.setClass(app, WebViewActivity.class);
        // The link is handled during setup: when get returns, the page has already finished and
        // queued the router start.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, link).setup().get();

        assertTrue(page.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(RouterActivity.class.getName(), restart.getComponent().getClassName());
    }
}
