/*
 * Runs the app end to end against a local store stub. An AppHost launches the app from the
 * launcher over its own card folder and follows each screen it opens. The one test walks a first
 * start to sign-in and tries two refused passwords before signing in. It then opens the purchases
 * and recommendations tiles, follows a recommendation into the web store, and signs out from the
 * settings. The stub is stopped after the test so its port is free for other tests.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.StoreTestEnv;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.reader.preferences.NetworkPreferences;
import com.draratro.drbd.start.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import storestub.StoreStub;

/**
 * Signing in and out of the store from the launcher, and the store's refusals as the user sees
 * them. The app starts as a new process does: this is the class's only test, in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class, qualifiers = AppHost.DEVICE)
public class StoreAccountTest {

    private StoreStub store;

    @After
    public void stopStore() {
        StoreStub.stop();
    }

    /** The app started from the launcher, as on a first start, up to its sign-in screen. */
    private AppHost launchToSignIn() throws Exception {
        // The card lives under the target folder, rooted at the basedir property if set and at the
        // working directory otherwise.
        AppHost host = new AppHost(new File(System.getProperty("basedir", "."), "target/store-account/sdcard"));
        // The stub must be running and tied to this card before launch, since the app talks to the
        // store while starting.
        store = StoreTestEnv.startFor(host.sdCard());
        host.launch();
        // The first-start screens are passed in order: the accept button, then OK on the region
        // screen.
        host.click(host.top().findViewById(ViewIds.acceptButton));
        // the region offered is kept
        host.click(host.top().findViewById(ViewIds.okButton));
        assertTrue(AppHost.describe(host.top()), host.top() instanceof LoginActivity);
        return host;
    }

    /**
     * Returns whatever screen is on top after the click. That is still the sign-in screen when the
     * store refuses.
     */
    private static Activity signIn(AppHost host, String password) {
        LoginActivity login = (LoginActivity) host.top();
        login.userIdText.setText(StoreTestEnv.ACCOUNT);
        login.passwordText.setText(password);
        return host.click(login.signInButton);
    }

    /** Taps the home tile of the given section and returns the screen that lists it. */
    private static Activity openTile(AppHost host, int section) {
        // section is a string resource id whose text is the tile's title. The comparison uses
        // contentEquals because the view's text is a CharSequence.
        String title = host.top().getString(section);
        GridView tiles = LibraryTestEnv.find(host.top().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            View tile = tiles.getChildAt(i);
            if (title.contentEquals(((TextView) tile.findViewById(ViewIds.tileTitle)).getText())) {
                tiles.performItemClick(tile, i, tiles.getItemIdAtPosition(i));
                return host.settle();
            }
        }
        // Reached only when no tile on the grid has the title, so a missing section fails and
        // names it.
        throw new AssertionError("no tile " + title);
    }

    @Test
    public void signingInFromTheLauncherListsThePurchasesAndRecommendationsAndSigningOutDisassociates()
            throws Exception {
        AppHost host = launchToSignIn();
        // An empty password and a wrong one must both bring the same auth-failed dialog and leave
        // the user on sign-in. The negative button closes the dialog before the next try.
        for (String password : new String[] {"", "wrong"}) {
            Activity login = signIn(host, password);
            assertTrue(login instanceof LoginActivity);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(login.getString(StringIds.error_auth_failed), shadowOf(dialog).getMessage().toString());
            host.click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        }
        // The purchases and the catalogue title are added only now, so the sync that follows the
        // successful sign-in below is the one that lists them.
        store.addPurchase("First", "A. Author", "first.epub", "first book".getBytes("UTF-8"));
        store.addPurchase("Second", "B. Author", "second.epub", "second book".getBytes("UTF-8"));
        String recommendedId = store.addCatalogTitle("Recommended", "C. Author");

        signIn(host, StoreTestEnv.PASSWORD);
        // the tutorial shows over the library on a first start
        Activity home = host.click(host.top().findViewById(ViewIds.close_button));

        assertTrue(AppHost.describe(home), home instanceof HomeActivity);
        assertTrue(SessionManager.isLoggedIn());
        assertFalse(NetworkPreferences.getInstance().getSecuredString("accessToken").isEmpty());
        // synced on signing in, which the store answers only for the token it gave
        String purchases = AppHost.describe(openTile(host, StringIds.recentlyPurchasedSection));
        // Each title is looked for on its own line, indented by two spaces, in the text
        // AppHost.describe gives for the screen.
        assertTrue(purchases, purchases.contains("\n  First") && purchases.contains("\n  Second"));
        host.top().onBackPressed();
        host.settle();
        String recommendations = AppHost.describe(openTile(host, StringIds.recommendationsSection));
        assertTrue(recommendations, recommendations.contains("\n  Recommended"));
        // its details' Shop in store opens the title's own store page
        View recommended = LibraryTestEnv.listItem(host.top().getWindow().getDecorView(), "Recommended");
        // Touching the row opens its details screen, whose store button is tapped next.
        LibraryTestEnv.touch(recommended, 50);
        Activity store = host.click(host.settle().findViewById(ViewIds.storeButton));
        assertTrue(AppHost.describe(store), store instanceof WebStoreActivity);
        // The store page is addressed by the id the stub gave the catalogue title.
        assertTrue(store.getIntent().getDataString(), store.getIntent().getDataString().endsWith("/store/book/" + recommendedId));
        // Three screens sit over home at this point: the web store, the details, and the
        // recommendations list.
        for (int screens = 3; screens > 0; screens--) {
            host.top().onBackPressed();
            host.settle();
        }
        assertTrue(AppHost.describe(host.top()), host.top() instanceof HomeActivity);

        // the overflow menu's Settings item, as home_options.xml gives it
        RoboMenuItem item = new RoboMenuItem(ViewIds.action_global_settings);
        item.setTitle(home.getString(StringIds.menu_settings));
        host.top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        GlobalSettingsActivity settings = (GlobalSettingsActivity) host.settle();
        // The sixth entry of the settings page list opens the page that holds the sign-out button
        // used below.
        settings.pageList.performItemClick(null, 5, 5);
        host.settle();
        // the store answers the disassociation; only then does the app sign out and start again
        host.click(settings.findViewById(ViewIds.sign_out_button));

        // The user is signed out and back on sign-in only after the store has answered the
        // disassociation.
        assertFalse(SessionManager.isLoggedIn());
        assertTrue(AppHost.describe(host.top()), host.top() instanceof LoginActivity);
    }
}
