package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class WebStoreActivityTest {

    /** launchStore, as the reading screen's store button calls it, shows the page in the store screen. */
    @Test
    public void launchStoreShowsThePageInTheStoreScreen() {
        LibraryTestEnv.start();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebStoreActivity.launchStore(caller, "https://localhost/store/page.html");
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(WebStoreActivity.class.getName(), intent.getComponent().getClassName());

        WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebView page = LibraryTestEnv.find(store.getWindow().getDecorView(), WebView.class);
        assertNotNull(page);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("localhost/store/page.html"));
    }
}
