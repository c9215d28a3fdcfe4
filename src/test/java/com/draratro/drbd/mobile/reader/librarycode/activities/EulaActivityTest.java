/*
 * Checks EulaActivity's two buttons against the stored acceptance that isEulaAccepted reads, using
 * two instances built from the same intent in turn.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class EulaActivityTest {

    /** RouterActivity asks for the EULA with request code 7 and goes on only on RESULT_OK. */
    @Test
    public void acceptStoresTheAcceptanceAndDeclineWithdrawsIt() {
        ReaderApp app = LibraryTestEnv.start();
        Intent intent = new Intent(app, EulaActivity.class);

        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
        eula.findViewById(ViewIds.acceptButton).performClick();
        assertTrue(EulaActivity.isEulaAccepted(app));
        // Accept answers RESULT_OK and finishes, the only answer on which the router goes on.
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
        assertTrue(eula.isFinishing());

        // Runs after the accept, so the false below proves decline clears a stored acceptance
        // rather than reading an unset default.
        EulaActivity again = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
        again.findViewById(ViewIds.declineButton).performClick();
        assertFalse(EulaActivity.isEulaAccepted(app));
        // Decline also finishes, answering RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }
}
