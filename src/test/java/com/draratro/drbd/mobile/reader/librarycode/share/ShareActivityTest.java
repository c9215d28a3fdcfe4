/*
 * Exercises ShareActivity end to end. Each posting test uses open() to add a book to the library
 * database, start the share screen with the quote, write the Facebook and Twitter switches into
 * "share.prefs" and press post. It then answers or cancels the sign-in dialogs and waits, through
 * LibraryTestEnv.await, for the activity to finish with RESULT_OK or RESULT_CANCELED. One
 * TwitterService is started for the whole class and twitter4j is pointed at it, while the Facebook
 * session and feed, held statically by FacebookHelper, are reset before every test. A separate
 * test reaches the share action from the library's multi-select and from a book's details page.
 */
package com.draratro.drbd.mobile.reader.librarycode.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.mobile.reader.librarycode.callback.StoreTestEnv;
import com.draratro.drbd.mobile.reader.librarycode.common.RotateAnimationView;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.share.facebook.FacebookHelper;
import com.draratro.drbd.mobile.reader.librarycode.share.twitter.TwitterAuthDialog;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.start.AppHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import standin.twitter.TwitterService;
import storestub.StoreStub;

/**
 * Shares a quote from the share screen, opened with the intent ShareActivity.show sends, to the
 * Facebook stand-in and, through twitter4j, to the Twitter stand-in service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ShareActivityTest {
    private static TwitterService twitter;

    @BeforeClass
    public static void startTwitter() throws Exception {
        // A single service serves every test in the class, so the Twitter tests compare status
        // counts from before and after instead of expecting an empty list.
        twitter = new TwitterService();
        twitter.pointTwitter4jHere();
    }

    @AfterClass
    public static void stopTwitter() {
        twitter.stop();
    }

    @Before
    public void signedOut() throws Exception {
        // The Facebook session lives in a static of FacebookHelper, as in the app.
        FacebookHelper.getFacebook().logout(null);
        // Clearing the feed is what lets later checks expect exactly one post, or none.
        FacebookHelper.getFacebook().getFeed().clear();
    }

    /**
     * The order matters: the test environment is started before the database is used, and addBook
     * has to succeed so that getPrimaryKey gives a real key for the share intent. The switches are
     * written with commit(), which stores them synchronously, so they are saved before the post
     * button is pressed.
     */
    private ShareActivity open(boolean facebookOn, boolean twitterOn) {
        LibraryTestEnv.start();
        Book book = new Book("Reader/novels/quoted.epub");
        book.setTitle("Quoted");
        book.setAuthor("Writer");
        assertTrue(BookDbOperation.getInstance().addBook(book, false));
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                ShareActivity.getShareIntent(Integer.toString(book.getPrimaryKey()), "A quoted line")).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("share.prefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("share.facebook.on", facebookOn).putBoolean("share.twitter.on", twitterOn).commit();
        activity.findViewById(R.id.post_button).performClick();
        return activity;
    }

    /**
     * A purchase is shared from the library's multi-select and from its details page; the
     * multi-select's store item opens the store.
     */
    @Test
    public void aPurchaseIsSharedFromTheLibraryAndFromItsDetails() throws Exception {
        // The store is stopped in finally, so a failed sign-in or purchase does not leave it
        // running; everything after that block uses only what the run call brought into the
        // library.
        StoreStub store = StoreTestEnv.start();
        try {
            StoreTestEnv.signIn(StoreTestEnv.ACCOUNT, StoreTestEnv.PASSWORD);
            store.addPurchase("Shared", "Writer", "shared.epub", "shared".getBytes("UTF-8"));
            StoreTestEnv.run(7, null);
        } finally {
            StoreStub.stop();
        }
        Activity library = LibraryTestEnv.booksShowing("Shared");
        View item = LibraryTestEnv.listItem(library.getWindow().getDecorView(), "Shared");

        // Robolectric records started activities without launching them, so the details screen is
        // built by hand from the intent the library started.
        LibraryTestEnv.touch(item.findViewById(ViewIds.BOOK_INFO_LAYOUT), 50);
        Activity details = Robolectric.buildActivity(SonyViewPagerActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        details.findViewById(ViewIds.menuShare).performClick();
        // Only the SHARE action is checked here; the share screen itself is not built.
        assertEquals("com.draratro.drbd.reader.SHARE", shadowOf(details).getNextStartedActivity().getAction());

        // the share screen, once closed, can be opened again
        ShareActivity.reopen();
        // This touch lands on the RotateAnimationView's container rather than the info area, and
        // the multi-select share below depends on it.
        LibraryTestEnv.touch(LibraryTestEnv.find(item, RotateAnimationView.class).container, 600);
        library.findViewById(ViewIds.menu_share).performClick();
        assertEquals("com.draratro.drbd.reader.SHARE", shadowOf(library).getNextStartedActivity().getAction());
        // the same selection's "Shop in store", in the bar's overflow, opens the store screen
        for (View v : AppHost.views(library.getWindow().getDecorView())) {
            // String.valueOf turns a missing description into "null", so views without one never
            // match; only views that are actually shown get clicked.
            if (v.isShown() && "More options".contentEquals(String.valueOf(v.getContentDescription()))) {
                v.performClick();
            }
        }
        // Idling lets the overflow popup open, so getLatestPopupWindow returns it.
        ShadowLooper.idleMainLooper();
        ListView overflow = LibraryTestEnv.find(
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < overflow.getCount(); i++) {
            // Items are matched by comparing each adapter item's toString with the label string,
            // not by an id.
            if (library.getString(R.string.shopStoreLabel).equals(overflow.getAdapter().getItem(i).toString())) {
                overflow.performItemClick(overflow.getChildAt(i), i, overflow.getItemIdAtPosition(i));
            }
        }
        assertEquals(WebStoreActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quoteIsPostedToFacebook() throws Exception {
        final ShareActivity activity = open(true, false);

        // Only Facebook is switched on, so the latest alert dialog is its sign-in, and the
        // positive button accepts it.
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        signIn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Posting does not finish synchronously with the click, so the test polls until the
        // activity is finishing.
        assertTrue(LibraryTestEnv.await(() -> activity.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Bundle> feed = FacebookHelper.getFacebook().getFeed();
        // The feed was cleared in signedOut, so exactly one entry means exactly one post from this
        // test.
        assertEquals(1, feed.size());
        assertTrue(feed.get(0).getString("message").contains("A quoted line"));
    }

    @Test
    public void quoteIsTweetedAfterAuthorization() throws Exception {
        final ShareActivity activity = open(false, true);
        // The count is taken before authorization, so the check below counts only this test's
        // tweet.
        int before = twitter.getStatuses().size();

        assertTrue(LibraryTestEnv.await(() -> ShadowDialog.getLatestDialog() instanceof TwitterAuthDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = LibraryTestEnv.find(dialog.getWindow().getDecorView(), WebView.class);
        assertNotNull(page);
        ShadowWebView shadowPage = shadowOf(page);
        // a step of the sign-in page itself (here its own address again) leaves the dialog open
        assertFalse(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, shadowPage.getLastLoadedUrl()));
        assertTrue(dialog.isShowing());
        // What the page would do: the service's authorize page sends the browser on to the
        // callback address.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowPage.getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        connection.disconnect();
        // Returning true means the client takes over the callback address; that ends the
        // authorization and leads on to the tweet.
        assertTrue(shadowPage.getWebViewClient().shouldOverrideUrlLoading(page, callback));

        assertTrue(LibraryTestEnv.await(() -> activity.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Exactly one new status, and its text holds the quote.
        assertEquals(before + 1, twitter.getStatuses().size());
        assertTrue(twitter.getStatuses().get(before).contains("A quoted line"));
    }

    @Test
    public void cancelledAuthorizationsPostNothing() throws Exception {
        // Both services are switched on, so both dialogs must be cancelled before the activity
        // finishes.
        final ShareActivity activity = open(true, true);
        int before = twitter.getStatuses().size();

        // Facebook is asked first; cancelling it moves on to Twitter.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertTrue(LibraryTestEnv.await(() -> ShadowDialog.getLatestDialog() instanceof TwitterAuthDialog));
        ShadowDialog.getLatestDialog().cancel();

        assertTrue(LibraryTestEnv.await(() -> activity.isFinishing()));
        // Neither post happened: the result is RESULT_CANCELED and both the feed and the status
        // list keep their size.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, FacebookHelper.getFacebook().getFeed().size());
        assertEquals(before, twitter.getStatuses().size());
    }
}
