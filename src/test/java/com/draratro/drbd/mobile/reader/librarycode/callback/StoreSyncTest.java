/*
 * Tests syncing the signed-in account with a local store stub. Each test starts the stub and signs
 * in, then either runs scheduler task types through StoreTestEnv.run or drives the screens, and
 * checks the rows that result. Purchases, markups, reading positions and recommendations each go
 * to the store and come back. A markup counts as pushed once the store's etag is stored on it.
 * Deleting with sync off removes only the local rows, so a later pull can be seen restoring them.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.RotateAnimationView;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.reader.activation.ProxyResponse;
import com.draratro.drbd.reader.android.support.StorageUtils;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ReadingTestBooks;
import com.draratro.drbd.reading2.android.ReadingView;
import com.draratro.drbd.reading2.android.interfaces.IDocumentControllerState;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.start.AppHost;
import com.draratro.drbd.start.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import storestub.StoreStub;

/**
 * The signed-in account's purchases, markups, reading positions and recommendations, and its
 * session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class StoreSyncTest {

    private StoreStub store;

    @Before
    public void signIn() throws Exception {
        // Each test gets a fresh stub and a signed-in session. The stub is stopped afterwards so
        // the next test can start its own.
        store = StoreTestEnv.start();
        StoreTestEnv.signIn(StoreTestEnv.ACCOUNT, StoreTestEnv.PASSWORD);
        assertTrue(SessionManager.isLoggedIn());
    }

    @After
    public void stop() {
        StoreStub.stop();
    }

    private static Book book(String id) {
        return BookDbOperation.getInstance().getBookByID(id);
    }

    /** A purchase synced into the library, with its file in the Reader folder as a download leaves it. */
    private Book firstPurchaseInTheReaderFolder() throws Exception {
        // Running task type 7 after adding the purchase brings it into the library as a book row
        // with the id the stub returned.
        final String id = store.addPurchase("First", "A. Author", "first.epub", "first book".getBytes("UTF-8"));
        StoreTestEnv.run(7, null);
        final Book book = book(id);
        // Points the row at a file in the Reader folder, where a finished download leaves it.
        book.setStorage_path(new File(StorageUtils.getReaderDir(), "first.epub").getPath());
        BookDbOperation.getInstance().update(book, false);
        return book;
    }

    @Test
    @Config(qualifiers = AppHost.DEVICE)
    public void purchasesAreSyncedPageByPageAndATapDownloadsOneThroughTheReaderService() throws Exception {
        // Run while the store holds no purchases, so no book row exists yet.
        StoreTestEnv.run(7, null);
        assertNull(book("ent1"));

        // a book of some pages, so that its first page is not its end
        File epub = ReadingTestBooks.epub(RuntimeEnvironment.getTempDirectory().create("books").toFile(), "first.epub", "2.0", "", "", ReadingTestBooks.text(400));
        // The file name is sent percent-encoded, and the download below saves it with the space
        // restored, as First Book.epub.
        String first = store.addPurchase("First", "A. Author", "First%20Book.epub", Files.readAllBytes(epub.toPath()));
        String second = store.addPurchase("Second", "B. Author", "second.epub", "second book".getBytes("UTF-8"));
        // one entitlement per request, as the app asks with this debug setting
        Files.write(new File(StorageUtils.getSdCardDir(), "max_entitlement_req_count").toPath(), "1\n".getBytes());
        // At one entitlement per request the two purchases need two requests, so both rows
        // appearing shows the sync follows the pages to the end.
        StoreTestEnv.run(7, null);

        assertEquals("First", book(first).getTitle());
        assertEquals("B. Author", book(second).getAuthor());
        // Synced purchases keep the state download until their files are fetched.
        assertEquals("download", book(second).getBook_state());

        // the user taps the purchase's cover in the Books section, opened as its home tile opens it
        Activity library = LibraryTestEnv.booksShowing("First");
        View item = LibraryTestEnv.listItem(library.getWindow().getDecorView(), "First");
        LibraryTestEnv.touch(LibraryTestEnv.find(item, RotateAnimationView.class).container, 50);

        // The download runs off the main thread, so the change to new is awaited.
        assertTrue(LibraryTestEnv.await(() -> "new".equals(book(first).getBook_state())));
        // saved under its plain name; the library keeps the path relative to the card
        assertEquals("Reader/downloads/First Book.epub", book(first).getStorage_path());
        assertTrue(new File(StorageUtils.getSdCardDir(), book(first).getStorage_path()).isFile());

        // tapped again it opens in the reading screen, still tied to its purchase for sync; the
        // device takes up the card as it is (with an empty folder of kept app data beside it)
        new File(StorageUtils.getSdCardDir() + "-appdata").mkdirs();
        // The kept-data folder, named after the card path with -appdata added, is made before the
        // host takes up the card.
        AppHost host = AppHost.again(new File(StorageUtils.getSdCardDir()));
        item = LibraryTestEnv.listItem(library.getWindow().getDecorView(), "First");
        LibraryTestEnv.touch(LibraryTestEnv.find(item, RotateAnimationView.class).container, 50);
        host.settle();
        // Steps through the first-run screens the fresh host shows until the reading screen is on
        // top.
        Activity reading = User.throughFirstRun(host);
        assertTrue(AppHost.describe(reading), reading instanceof ReadingActivity);
        assertTrue(book(first).getSyncBookId().contains(first));
        // the user leaves the book; another device leaves its reading position on page 13
        reading.onBackPressed();
        host.settle();
        // The position is pushed with a percent of 75, through the push helper below, which sets
        // page index 1.
        push(book(first), "offset=12288", 75, "2026-01-02T03:04:42Z");
        // opened again, the reading screen offers to open that position; Yes goes to its page
        item = LibraryTestEnv.listItem(library.getWindow().getDecorView(), "First");
        LibraryTestEnv.touch(LibraryTestEnv.find(item, RotateAnimationView.class).container, 50);
        reading = host.settle();
        // Accepting the offer must land on page 13, read from the lower page of the pages now
        // shown.
        host.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(13, ((ReadingActivity) reading).getDocumentController().getState().getPagesCurrent().getLowerPage().getPageNumber());

        // a long press on its page selects a word; the selection's Share starts the share screen
        ReadingView page = LibraryTestEnv.find(reading.getWindow().getDecorView(), ReadingView.class);
        // Held for 1500 ms, which press idles through before lifting, so the touch acts as a long
        // press.
        press(host, page, 0.25f, 0.3f, 1500);
        Activity share = host.click(reading.findViewById(ViewIds.text_selection_bar).findViewById(ViewIds.shareButton));
        assertEquals("com.draratro.drbd.reader.SHARE", share.getIntent().getAction());
        assertNotNull(share.getIntent().getStringExtra("quote.text"));

        // closed (the markup sync it started run out, as it would before the user comes back),
        // another device puts a bookmark and a highlight far into the book on the store (pushed
        // from here, then dropped here)
        host.closeTask();
        host.settle();
        Book held = book(first);
        Annotation far = new Annotation("offset=10240\0".getBytes("UTF-8"), 0, 1, held.getStorage_path());
        far.setBookmark_title("Far mark");
        held.addMarkup(far, true);
        // Each push is awaited before the next markup is added, so the etag count rises first to
        // 1, then to 2.
        assertTrue(LibraryTestEnv.await(() -> pushed(held) == 1));
        Annotation words = new Annotation("offset=10300\0".getBytes("UTF-8"), "offset=10340\0".getBytes("UTF-8"), 0, 2,
                held.getStorage_path());
        words.setBookmark_title("Far words");
        held.addMarkup(words, true);
        assertTrue(LibraryTestEnv.await(() -> pushed(held) == 2));
        // Deleted with sync off, so the store keeps both markups and the reopen below must pull
        // them back.
        for (Annotation a : markups(held)) {
            held.deleteMarkup(a, false);
        }

        // pulled while it opens again, they are listed with their page and title, and the
        // bookmark's row goes to their page, which shows them
        LibraryTestEnv.touch(LibraryTestEnv.find(item, RotateAnimationView.class).container, 50);
        reading = host.settle();
        page = LibraryTestEnv.find(reading.getWindow().getDecorView(), ReadingView.class);
        IDocumentControllerState state = page.getDocumentController().getState();
        // The highlight must sit on a real page, shown by an intrinsic page above zero, before the
        // contents are read.
        assertTrue(LibraryTestEnv.await(() -> state.getMarkupManager().getHighlights().size() == 1
                && ((IHighlightModel) state.getMarkupManager().getHighlights().get(0)).getLocationStart().getIntrinsicPage() > 0));
        press(host, page, 0.5f, 0.5f, 0);
        host.click(reading.findViewById(StringIds.menu_toc));
        // In the contents pager, item 2 lists highlights and item 1 lists bookmarks. Each row
        // shows the page its markup is on.
        Dialog contents = ShadowDialog.getLatestDialog();
        ((ViewPager) contents.findViewById(ViewIds.gotoPager)).setCurrentItem(2);
        host.settle();
        View row = LibraryTestEnv.listItem(contents.getWindow().getDecorView(), "Far words");
        assertEquals("Page 11", ((TextView) row.findViewById(ViewIds.highlightPage)).getText().toString());
        ((ViewPager) contents.findViewById(ViewIds.gotoPager)).setCurrentItem(1);
        host.settle();
        row = LibraryTestEnv.listItem(contents.getWindow().getDecorView(), "Far mark");
        assertEquals("Page 11", ((TextView) row.findViewById(ViewIds.bookmarkPage)).getText().toString());
        ((AdapterView<?>) row.getParent()).performItemClick(row, 0, 0);
        host.settle();
        // Clicking the bookmark's row moves the document. The pages then shown must carry both the
        // bookmark and the highlight.
        assertTrue(LibraryTestEnv.await(() -> state.getPagesCurrent().hasBookmark() && state.getPagesCurrent().hasHighlight()));

        // a bookmark put in its corner after a page turn reaches the store with its whole
        // location and a title from the page's text
        press(host, page, 0.9f, 0.5f, 0);
        // The tap at the right edge has turned the page, and this tap in the top-right corner adds
        // the bookmark.
        press(host, page, 0.99f, 0.02f, 0);
        // Three etags now: the two far markups and the new bookmark.
        assertTrue(LibraryTestEnv.await(() -> pushed(held) == 3));
        Annotation mine = null;
        for (Annotation a : markups(held)) {
            // Keeps the last bookmark that is not the far one, which is the one just added.
            mine = a.getAnno_type() == 1 && !"Far mark".equals(a.getBookmark_title()) ? a : mine;
        }
        assertTrue(mine.getBookmark_title(), mine.getBookmark_title().contains("tells of a walk"));
        held.deleteMarkup(mine, false);
        // After it is dropped locally, a type-0 markup pull must bring it back with the same title
        // and start position.
        MarkupRequest pull = new MarkupRequest();
        pull.setBook(held);
        pull.setType(0);
        StoreTestEnv.run(2, pull);
        boolean back = false;
        for (Annotation a : markups(held)) {
            back |= mine.getBookmark_title().equals(a.getBookmark_title()) && Arrays.equals(mine.getStartPos(), a.getStartPos());
        }
        assertTrue(back);
    }

    @Test
    public void bookmarksAndHighlightsArePushedAndPulledBack() throws Exception {
        // Starts from a synced purchase whose file is in the Reader folder, as the markup tests
        // need.
        final Book book = firstPurchaseInTheReaderFolder();

        // added with sync on, as the reading screen adds them: pushed from the network thread,
        // which stores the id and etag the store gives back
        book.addMarkup(new Annotation("pos-1\0".getBytes("UTF-8"), 3, 1, book.getStorage_path()), true);
        assertTrue(LibraryTestEnv.await(() -> pushed(book) == 1));
        book.addMarkup(new Annotation("pos-2\0".getBytes("UTF-8"), "pos-3\0".getBytes("UTF-8"), 4, 2,
                book.getStorage_path()), true);
        assertTrue(LibraryTestEnv.await(() -> pushed(book) == 2));
        for (Annotation a : markups(book)) {
            book.deleteMarkup(a, false);
        }

        MarkupRequest pull = new MarkupRequest();
        pull.setBook(book);
        pull.setType(0);
        StoreTestEnv.run(2, pull);

        ArrayList<Annotation> pulled = markups(book);
        assertEquals(2, pulled.size());
        // The pull fixes no order, so the two are told apart by type: 1 is the bookmark and the
        // other is the highlight.
        Annotation bookmark = pulled.get(0).getAnno_type() == 1 ? pulled.get(0) : pulled.get(1);
        Annotation highlight = pulled.get(0).getAnno_type() == 1 ? pulled.get(1) : pulled.get(0);
        assertArrayEquals("pos-1\0".getBytes("UTF-8"), bookmark.getStartPos());
        assertArrayEquals("pos-3\0".getBytes("UTF-8"), highlight.getEnd_pos());
        // A sync time is stored on the book row after the pull.
        assertNotNull(book(book.getBookid()).getMarkup_Synctime());
    }

    @Test
    public void aBookmarkUpdatedWithoutACommentKeepsNoComment() throws Exception {
        final Book book = firstPurchaseInTheReaderFolder();
        book.addMarkup(new Annotation("pos-1\0".getBytes("UTF-8"), 3, 1, book.getStorage_path()), true);
        assertTrue(LibraryTestEnv.await(() -> pushed(book) == 1));

        // updated with sync on and no comment, as a moved bookmark is
        final String etag = markups(book).get(0).getBookmark_etag();
        // The update is sent with sync on. The etag taken just before must change once the store
        // has accepted it.
        book.updateMarkup(markups(book).get(0), true);
        assertTrue(LibraryTestEnv.await(() -> !etag.equals(markups(book).get(0).getBookmark_etag())));
        book.deleteMarkup(markups(book).get(0), false);
        MarkupRequest pull = new MarkupRequest();
        pull.setBook(book);
        pull.setType(0);
        StoreTestEnv.run(2, pull);

        String comment = markups(book).get(0).getBookmark_comment();
        assertTrue(comment, comment == null || comment.isEmpty());
    }

    @Test
    public void aPulledMarkupLackingItsPositionIsSkippedAndTheNextOneAdded() throws Exception {
        final Book book = firstPurchaseInTheReaderFolder();

        // a page of the store's markups feed whose first entry has no position
        byte[] feed = ("<feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:usr=\"http://api.bookstore.example/api/ns/v1/userInfo\""
                + " xmlns:cat=\"http://api.bookstore.example/api/ns/v1/cat\""
                + " xmlns:openSearch=\"http://api.bookstore.example/api/ns/v1/openSearch\">"
                + "<updated>2026-01-02T03:04:05Z</updated><openSearch:totalResults>2</openSearch:totalResults>"
                + "<openSearch:startIndex>1</openSearch:startIndex><openSearch:itemsPerPage>2</openSearch:itemsPerPage>"
                + "<cat:idList>mk1,mk2</cat:idList>"
                + "<entry><id>mk1</id><updated>2026-01-02T03:04:05.000Z</updated><title>Nowhere</title>"
                + "<usr:markupType>bookmark</usr:markupType><usr:svcCreateDate>2026-01-02T03:04:05.000Z</usr:svcCreateDate></entry>"
                + "<entry><id>mk2</id><updated>2026-01-02T03:04:05.000Z</updated><title>Placed</title>"
                + "<usr:markupType>bookmark</usr:markupType><usr:position start=\"pos-2\" end=\"\" percent=\"5\"/>"
                + "<usr:svcCreateDate>2026-01-02T03:04:05.000Z</usr:svcCreateDate><cat:etag>et2</cat:etag></entry></feed>")
                .getBytes("UTF-8");
        ProxyResponse response = new ProxyResponse(null);
        response.content = feed;
        response.retryCount = feed.length;
        // The constructor reads the response and adds the entries itself, so nothing else is
        // called. The first entry has no position and is skipped.
        new BookmarkSync(response, 0, AnnotationDbOperation.getInstance(), null, book, null);

        ArrayList<Annotation> pulled = markups(book);
        assertEquals(1, pulled.size());
        assertEquals("Placed", pulled.get(0).getBookmark_title());
    }

    /** The user's finger on the page at the given fractions of its size, for the given time. */
    private static void press(AppHost host, View page, float fx, float fy, long ms) {
        // fx and fy are fractions of the page size. For example, 0.25 and 0.3 on a 400 by 800 view
        // give the point (100, 240).
        float x = page.getWidth() * fx, y = page.getHeight() * fy;
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles at least 50 ms even for a tap, so down and up are apart in time. When ms is above
        // zero, the host settles before lifting, so a long press can act first.
        ShadowLooper.idleMainLooper(Math.max(ms, 50), TimeUnit.MILLISECONDS);
        if (ms > 0) {
            host.settle();
        }
        page.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Annotation> markups(Book book) {
        return book.getAllMarkupVector(false);
    }

    /**
     * Counts the markups that carry an etag, which the store's reply to a push gives them.
     */
    private static int pushed(Book book) {
        int n = 0;
        for (Annotation a : markups(book)) {
            n += a.getBookmark_etag() != null ? 1 : 0;
        }
        return n;
    }

    /** Pushes a reading position of the book with its date, as the reading screen does on leaving it. */
    private static void push(Book book, String location, double percent, String date) throws Exception {
        // Page index 1 makes the type-8 run send the position; the pull in the test below sets 0
        // instead.
        ReadPosition push = new ReadPosition();
        push.setBook(book);
        push.setLocation(location);
        push.setPercent(percent);
        push.setText(date);
        push.setPageIndex(1);
        StoreTestEnv.run(8, push);
    }

    @Test
    public void theReadingPositionIsPushedAndPulledBack() throws Exception {
        String id = store.addPurchase("First", "A. Author", "first.epub", "first book".getBytes("UTF-8"));
        StoreTestEnv.run(7, null);

        push(book(id), "loc-42", 42.5, "2026-01-02T03:04:05Z");
        ReadPosition pull = new ReadPosition();
        pull.setBook(book(id));
        pull.setPageIndex(0);
        StoreTestEnv.run(8, pull);

        // The location is stored as bytes with a trailing NUL.
        assertArrayEquals("loc-42\0".getBytes("UTF-8"), book(id).getNetwork_pos());
        // The percent is kept in tenths, so 42.5 becomes 425. The reading time below is the posted
        // time in epoch milliseconds.
        assertEquals(425, book(id).getRead_level());
        // the posted date, 2026-01-02T03:04:05Z
        assertEquals(1767323045000L, book(id).getReading_time());
    }

    @Test
    public void recommendationsAreTheCatalogueTitlesNotOwned() throws Exception {
        store.addPurchase("Owned", "A. Author", "owned.epub", "owned".getBytes("UTF-8"));
        store.addCatalogTitle("Recommended", "C. Author");

        // Only the catalogue title the account does not own is stored as a recommendation.
        StoreTestEnv.run(11, null);

        // The cursor is closed in finally, even when an assertion fails.
        Cursor c = RecommendationDbOperation.getInstance().getRecommendationCursor(10);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Recommended", c.getString(c.getColumnIndexOrThrow("entry_title")));
        } finally {
            c.close();
        }
    }

    @Test
    public void aSessionTheStoreNoLongerKnowsSendsTheUserToSignIn() throws Exception {
        // the store restarts on the same address and has forgotten the session
        int port = Integer.parseInt(store.webApi().replaceAll(".*:(\\d+)/.*", "$1"));
        // The port comes from the digits between the last colon and the following slash of the web
        // API address. The new stub therefore listens where the app already points.
        StoreStub.stop();
        store = StoreStub.start(port, StoreTestEnv.ACCOUNT, StoreTestEnv.PASSWORD);

        // The restarted stub does not know the session, so this sync is refused.
        StoreTestEnv.run(7, null);

        assertFalse(SessionManager.isLoggedIn());
        assertTrue(ConfigPreferences.getInstance().getBoolValue("tokenExpired"));
        // The app starts over at the router, started from the application context.
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RouterActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
