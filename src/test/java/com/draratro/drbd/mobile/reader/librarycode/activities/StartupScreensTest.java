/*
 * Builds three screens that the router and the reading screen start, and checks what each leaves
 * behind. The card-database and upgrade screens do their work off the main thread. Their tests
 * therefore poll with LibraryTestEnv.await until the screen finishes, and only then read its
 * result code. The tutorial test checks which page its web view loaded and that the close button
 * ends the screen.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The screens RouterActivity and the reading screen open on the way. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class StartupScreensTest {

    /** Request code 38: the card's database is merged, the flags cleared, and RESULT_OK returned. */
    @Test
    public void cardDatabaseScreenMergesAndClearsTheFlags() throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        // Set first, so the assertion below shows that the screen cleared the flag rather than it
        // never being set.
        SessionManager.getInstance().setSavingFlag(true);
        SDCardInsertActivity insert = Robolectric.buildActivity(SDCardInsertActivity.class,
                new Intent(app, SDCardInsertActivity.class)).setup().get();

        // Polls the condition, since the merge finishes on another thread after setup returns.
        assertTrue(LibraryTestEnv.await(() -> insert.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(insert).getResultCode());
        assertFalse(SessionManager.getInstance().isSavingFlag());
        assertFalse(SessionManager.getInstance().isLoadingFlag());
    }

    /** Request code 37: the upgrade runs on its thread and returns RESULT_OK. */
    @Test
    public void upgradeScreenRunsAndReturnsOk() throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class,
                new Intent(app, UpgradeActivity.class)).setup().get();

        assertTrue(LibraryTestEnv.await(() -> upgrade.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }

    /** The reading screen asks for its tutorial by type; the close button ends it. */
    @Test
    public void readingTutorialLoadsItsPageAndCloses() {
        ReaderApp app = LibraryTestEnv.start();
        Intent intent = new Intent(app, TutorialActivity.class);
        // The type extra chooses the page: reading leads to tutorial_reading.html, as the
        // assertion below checks.
        intent.putExtra("tutorial.type", "reading");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();

        WebView page = (WebView) tutorial.findViewById(ViewIds.web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/tutorial_reading.html"));
        tutorial.findViewById(ViewIds.close_button).performClick();
        assertTrue(tutorial.isFinishing());
    }
}
