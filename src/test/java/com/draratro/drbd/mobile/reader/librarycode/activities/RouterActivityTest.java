package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class RouterActivityTest {

    /** Runs the main looper, its clock moving on, until the router starts an activity. */
    private static Intent awaitNextStarted(ShadowActivity router) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(LibraryTestEnv.await(() -> (next[0] = router.getNextStartedActivity()) != null));
        return next[0];
    }

    /**
     * With nobody signed in the router, once the screens before it (EULA, card database, region,
     * analytics choice) are passed, opens the sign-in screen; skipping it opens the library.
     */
    @Test
    public void nobodySignedInLeadsToTheSignInScreenAndSkipToTheLibrary() throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        // The intent the launcher entry (tablet main) sends.
        Intent launch = new Intent().setClassName(app.getPackageName(), RouterActivity.class.getName());
        RouterActivity router = Robolectric.buildActivity(RouterActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(router);

        // The screens before the sign-in are answered as their OK buttons do.
        Intent next = awaitNextStarted(shadow);
        for (int i = 0; i < 6 && !LoginActivity.class.getName().equals(next.getComponent().getClassName()); ++i) {
            String screen = next.getComponent().getClassName();
            if (EulaActivity.class.getName().equals(screen)) {
                EulaActivity.setEulaAccepted(app, true);
            } else if (SDCardInsertActivity.class.getName().equals(screen)) {
                SessionManager.getInstance().setLoadingFlag(false);
                SessionManager.getInstance().setSavingFlag(false);
            } else if (RegionSettingsDialogActivity.class.getName().equals(screen)) {
                app.getRegionManager().saveCountryListVersion(app);
            }
            shadow.receiveResult(next, Activity.RESULT_OK, null);
            next = awaitNextStarted(shadow);
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        shadow.receiveResult(next, LoginActivity.RESULT_SKIP, null);
        assertEquals(HomeActivity.class.getName(), awaitNextStarted(shadow).getComponent().getClassName());
    }
}
