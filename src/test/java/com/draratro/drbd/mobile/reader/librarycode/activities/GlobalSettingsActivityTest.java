/*
 * Opens the global settings screen and taps entries in its page list, checking which fragment
 * fills the settings container after each tap. Fragment transactions are posted to the main
 * looper, so every step idles the looper before reading the container.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.fragments.AboutFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.GeneralFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.SignOutFragment;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class GlobalSettingsActivityTest {

    /**
     * MenuItemHandlerGeneral opens the screen; a tap on an entry shows that settings page, a second
     * tap keeps it.
     */
    @Test
    public void tappingAnEntryShowsThatSettingsPage() {
        ReaderApp app = LibraryTestEnv.start();
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class,
                new Intent(app, GlobalSettingsActivity.class)).setup().get();
        // Without idling, the first fragment commit has not run and the container would still be
        // empty.
        ShadowLooper.idleMainLooper();
        // Six entries, positions 0 to 5; About is shown before any tap.
        assertEquals(6, settings.pageList.getAdapter().getCount());
        assertTrue(shownPage(settings) instanceof AboutFragment);

        // performItemClick takes view, position and id; no row view is needed, so null is passed,
        // and the id equals the position.
        settings.pageList.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(shownPage(settings) instanceof GeneralFragment);
        assertTrue(settings.findViewById(ViewIds.settings_container) != null);

        // A second tap on the shown entry keeps its page.
        settings.pageList.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        // Tapping the shown entry must neither empty the container nor leave a detached page: the
        // same page type stays and its view is still on screen.
        assertTrue(shownPage(settings) instanceof GeneralFragment);
        assertTrue(shownPage(settings).getView().isShown());

        settings.pageList.performItemClick(null, 5, 5);
        ShadowLooper.idleMainLooper();
        assertTrue(shownPage(settings) instanceof SignOutFragment);
        // The activity's own record of the shown entry must follow the last tap.
        assertEquals(5, settings.getShownIndex());
    }

    /**
     * Whatever fragment currently fills the settings container, or null when none does.
     */
    private static Fragment shownPage(GlobalSettingsActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(ViewIds.settings_container);
    }
}
