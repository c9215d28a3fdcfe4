/*
 * Checks the store screen as the home screen's store tile launches it. launchStore is called with
 * a plain activity, so the intent it starts can be captured and built into a WebStoreActivity. The
 * test fetches the address the web view was given from the local stub, and takes the library link
 * from that page. It hands the link to the screen's web view client, which must claim it and
 * finish the screen.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.callback.StoreTestEnv;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import storestub.StoreStub;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class WebStoreActivityTest {

    @After
    public void stopStore() {
        StoreStub.stop();
    }

    /**
     * The store, launched as the home screen's store tile launches it, shows the store's page
     * through its sign-in address; the page's link back to the library closes the store screen.
     */
    @Test
    public void theStoreTileShowsTheStorePageWhoseLibraryLinkComesBack() throws Exception {
        StoreStub store = StoreTestEnv.start();
        StoreTestEnv.signIn(StoreTestEnv.ACCOUNT, StoreTestEnv.PASSWORD);
        store.addCatalogTitle("Offered", "C. Author");
        // A bare activity is enough as the caller, since only the intent it is asked to start is
        // examined.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebStoreActivity.launchStore(caller, HomeActivity.getHomeUrl());
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(WebStoreActivity.class.getName(), intent.getComponent().getClassName());

        WebStoreActivity screen = Robolectric.buildActivity(WebStoreActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        WebView page = LibraryTestEnv.find(screen.getWindow().getDecorView(), WebView.class);
        assertNotNull(page);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page goes through the store's auth address with the destination as a parameter, not
        // straight to the home address.
        assertTrue(url, url.startsWith(HomeActivity.getHomeUrl() + "auth?dest_url="));
        // what the web view would show
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("Offered"));
        // (?s) lets the dot match across line ends, so the whole page is replaced by the captured
        // href. If the link were missing, the page would come back unchanged.
        String link = html.replaceAll("(?s).*href=\"(sonyreader://library)\".*", "$1");
        // Returning true means the client handles the link itself instead of loading it, and
        // handling it closes the store screen.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        assertTrue(screen.isFinishing());
    }
}
