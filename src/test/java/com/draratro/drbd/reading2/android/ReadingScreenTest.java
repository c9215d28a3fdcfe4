/*
 * Robolectric tests that open books generated by ReadingTestBooks in a temporary folder and check
 * what the reading view and its document controller do with them. The direct tests go through
 * open(), which builds a ReadingView, registers listeners and opens the file. The document thread
 * then reports back through those listeners into the events queue, which next() drains. await and
 * awaitPages poll controller state until layout settles. The library tests go through
 * openFromLibrary and reopen on an AppHost instead, and drive the screen with touch and doubleTap.
 * close() tears down only views that open() built, which it tells apart by host being null.
 */
package com.draratro.drbd.reading2.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;

import com.draratro.drbd.reading2.android.document.DocumentController;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupListener;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.interfaces.IReadingTouchListener;
import com.draratro.drbd.reading2.android.interfaces.ISearchListener;
import com.draratro.drbd.reading2.android.interfaces.ISearchResultModel;
import com.draratro.drbd.reading2.android.interfaces.ITocItem;
import com.draratro.drbd.reading2.android.model.ExternalLinkModel;
import com.draratro.drbd.reading2.android.model.HighlightModel;
import com.draratro.drbd.reading2.android.model.InternalLinkModel;
import com.draratro.drbd.reading2.android.model.MaskLinkModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.RendererConfig;
import com.draratro.drbd.reading2.android.utils.EventListenerCollection;
import com.draratro.drbd.start.AppHost;
import com.draratro.drbd.start.User;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reading screen's view and its document controller on books the tests write: opening, page
 * turns, jumps, markup, search, settings and open errors; and the reading screen as a user
 * reaches it, from the launcher through AppHost with the book opened from the library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingScreenTest {

    /**
     * Every generated book goes here, so each test starts with an empty folder and leaves no files
     * behind.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by open(), reopen() or the DOTBOOK test. close() reads it after each test.
     */
    private ReadingView view;
    /**
     * Stays null in the direct tests. openFromLibrary sets it, and close() then leaves the view
     * alone.
     */
    private AppHost host;
    /**
     * Taken from the view each time a view is built or found, so it always belongs to the current
     * view.
     */
    private DocumentController controller;
    /**
     * The open result and the markup strings are added here by the listeners; a blocking queue
     * lets next() wait for them with a timeout.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    /**
     * Filled by touchListener as taps and turns are handled; tests read it only after awaitPages
     * has seen the turn finish.
     */
    private final List<String> touches = new ArrayList<String>();

    /**
     * Runs once before any test in the class; if the native library cannot be found, loadLibrary
     * throws and every test fails.
     */
    @BeforeClass
    public static void loadEngine() {
        System.loadLibrary("readercore");
    }

    /**
     * Runs after each test; openErrorsReachTheListener also calls it between its two opens.
     */
    @After
    public void close() {
        // Skipped when no view was built or when the view came from an activity started through
        // AppHost. The persistent state is destroyed before the view is detached.
        if (view != null && host == null) {
            view.getPersistentState().destroy();
            view.detach();
        }
    }

    /**
     * Only onOpenEvent records anything, so the first event after open is the open result, which
     * open() casts to DocumentOpenErrors.
     */
    private final IDocumentStateListener stateListener = new IDocumentStateListener() {
        public void onOpenEvent(ReaderErrors.DocumentOpenErrors error) {
            events.add(error);
        }
        public void onCloseEvent() {
        }
        public void onPageCountChangedEvent(int pageCount, int pagesTotal) {
        }
        public void onVisitedPage(boolean isLastPage, boolean changedLocation, boolean forward) {
        }
        public void onJumpHistoryChangedEvent(boolean canJump) {
        }
        public void onJumpBeginEvent() {
        }
        public void onJumpFinishEvent(ILocationModel location) {
        }
        public void onBeginPreparingBook() {
        }
        public void onEndPreparingBook() {
        }
    };

    /**
     * Each callback adds a fixed string, which the bookmark and highlight tests compare against
     * next().
     */
    private final IMarkupListener markupListener = new IMarkupListener() {
        public void onHighlightAddedEvent(IHighlightModel highlight, boolean single) {
            events.add("highlight added");
        }
        public void onHighlightRemovedEvent(IHighlightModel highlight, boolean single) {
            events.add("highlight removed");
        }
        public void onBookmarkAddedEvent(IBookmarkModel bookmark, boolean single) {
            events.add("bookmark added");
        }
        public void onBookmarkRemovedEvent(IBookmarkModel bookmark, boolean single) {
            events.add("bookmark removed");
        }
    };

    /**
     * Each tap is recorded as "tap " followed by the region, and each turn as "turned". Every
     * boolean handler returns false.
     */
    private final IReadingTouchListener touchListener = new IReadingTouchListener() {
        public boolean onTapRegion(ReadingEnums.TouchRegionEnum region) {
            touches.add("tap " + region);
            return false;
        }
        public boolean onPageTurned() {
            touches.add("turned");
            return false;
        }
        public boolean onTapBookmark(IPageModel page, boolean bookmarked) {
            return false;
        }
        public boolean onTapExternalLink(ExternalLinkModel link) {
            return false;
        }
        public boolean onTapInternalLink(InternalLinkModel link) {
            return false;
        }
        public boolean onTapSearchResult(ISearchResultModel result) {
            return false;
        }
        public boolean onTapMaskLink(MaskLinkModel link) {
            return false;
        }
        public void onEnterMode(ReadingEnums.ReadingModeEnum mode) {
        }
        public void onExitMode(ReadingEnums.ReadingModeEnum mode) {
        }
    };

    /** Opens an EPUB 2 whose chapter holds text and waits until its first page is laid out. */
    private void openEpubPage(String text) throws Exception {
        File book = ReadingTestBooks.epub(folder.getRoot(), "book.epub", "2.0", "", "", text);
        // The open result is not checked here; the wait below fails by timeout if the book does
        // not lay out.
        open(book, ReadingEnums.DocumentType.EPUB, 2);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return current().getLowerPage().isPopulated();
            }
        });
    }

    /** Builds the reading view for type and opens file in it; returns the open result. */
    private ReaderErrors.DocumentOpenErrors open(File file, ReadingEnums.DocumentType type, int version)
            throws Exception {
        // Built on the Robolectric application context, outside any activity.
        view = new ReadingView(RuntimeEnvironment.getApplication());
        // CBZ gets the Graphic configuration and every other type gets Text; for example, EPUB
        // opens as Text.
        view.initialize(type, type, version, type == ReadingEnums.DocumentType.CBZ
                ? ReadingEnums.DocumentConfiguration.Graphic : ReadingEnums.DocumentConfiguration.Text);
        // The touch listener and both document listeners are registered before open is called, so
        // the first event the document thread sends is not missed.
        view.registerTouchListener(touchListener);
        controller = view.getDocumentController();
        controller.registerListener(stateListener, null);
        controller.registerListener(markupListener, null);
        controller.open(file.getPath(), type, type, version, null, 0f, null);
        // Blocks until the first event arrives; a markup string arriving first would fail the
        // cast.
        return (ReaderErrors.DocumentOpenErrors) next();
    }

    private Object next() throws InterruptedException {
        // Waits at most 20 seconds; poll returns null on timeout, and the assertion turns that
        // into a failure.
        Object event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no event from the document thread", event);
        return event;
    }

    /**
     * Polls every 20 ms for up to 20 seconds of wall time. The failure message uses the
     * condition's toString, which awaitPages overrides to list the pages it saw.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Checked only after a false result, so a condition that already holds returns without
            // sleeping.
            assertTrue("timed out " + condition, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The page group the controller shows now; it is re-read on every call because layout replaces
     * it.
     */
    private IPageGroupModel current() {
        return controller.getState().getPagesCurrent();
    }

    /** Waits until the current group shows the given page numbers, lower page first. */
    private void awaitPages(final int... numbers) throws Exception {
        await(new Callable<Boolean>() {
            // Used only in the timeout message of await, to show each page and whether it is
            // hidden.
            public String toString() {
                StringBuilder b = new StringBuilder();
                for (IPageModel p : current()) {
                    b.append(p).append(" hidden:").append(p.isHidden()).append("; ");
                }
                return b.toString();
            }
            public Boolean call() {
                IPageGroupModel group = current();
                // A group of the wrong size, or one whose lower page has no content yet, means
                // layout is still running.
                if (group.count() != numbers.length || !group.getLowerPage().isPopulated()) {
                    return false;
                }
                return group.getLowerPage().getPageNumber() == numbers[0]
                        && group.getHigherPage().getPageNumber() == numbers[numbers.length - 1]
                        && group.getHigherPage().isPopulated();
            }
        });
    }

    /**
     * Sends a down and an up at the same point, 50 ms apart, straight to the view's onTouchEvent
     * without going through the window. Idling the main looper by 500 ms of virtual time then runs
     * whatever the tap posted.
     */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The app started from its icon with the books on its card: the library scans the card
     * (overflow menu, Yes) and the book's cover on the Books shelf is tapped.
     */
    private ReadingView openFromLibrary(String name, File... books) throws Exception {
        // The card directory is target/reading-test/sdcard under the basedir system property, or
        // under the working directory when that property is unset.
        host = new AppHost(new File(System.getProperty("basedir", "."), "target/reading-test/sdcard"));
        File reader = new File(host.sdCard(), "Reader");
        reader.mkdirs();
        for (File book : books) {
            // Files.copy without options throws if a file of that name is already in Reader.
            Files.copy(book.toPath(), new File(reader, book.getName()).toPath());
        }
        host.launch();
        // The activity that User.throughFirstRun returns is taken as home and used for the menu
        // and the shelf grid.
        Activity home = User.throughFirstRun(host);
        // The menu is created and prepared through the options-panel callbacks the framework would
        // call, and its scan item is then selected directly.
        Menu menu = new PopupMenu(home, home.getWindow().getDecorView()).getMenu();
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        home.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(ViewIds.action_scan));
        host.settle();
        // The scan's confirmation dialog is the latest one shown; its positive button is the Yes.
        host.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AdapterView<?> tiles = shown(home, GridView.class);
        // The last tile is the Books shelf; with four tiles, for example, shelf is 3.
        int shelf = tiles.getAdapter().getCount() - 1;
        tiles.performItemClick(tiles.getChildAt(shelf), shelf, tiles.getAdapter().getItemId(shelf));
        return reopen(name);
    }

    /** On the shelf shown, taps the cover of the book with the given title. */
    private ReadingView reopen(String name) throws Exception {
        // Waits for the app to settle and takes the activity it returns as the library.
        Activity library = host.settle();
        for (View item : AppHost.views(shown(library, GridView.class))) {
            View title = item.findViewById(ViewIds.BOOK_SHELF_GRID_BOOK_TITLE);
            // Matches only items that sit directly in a GridView and whose title text equals name
            // exactly; in the comic test the title is "strip", not the file name.
            if (title != null && item.getParent() instanceof GridView && ((TextView) title).getText().toString().equals(name)) {
                host.settle();
                // A plain tap in the middle of the cover's container, with no hold.
                touch(item.findViewById(ViewIds.container), 0.5f, 0.5f, 0);
                Activity reading = User.throughFirstRun(host);
                // Fails with a description of the screen reached if the tap did not open the
                // reader.
                assertTrue(AppHost.describe(reading), reading instanceof ReadingActivity);
                // The reading view is looked up in the activity's window, so the view, controller
                // and later touches all act on what the app itself built.
                view = shown(reading, ReadingView.class);
                controller = view.getDocumentController();
                return view;
            }
        }
        // Reached when no cover carries the title; the message describes the library screen.
        throw new AssertionError(name + " not on " + AppHost.describe(library));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T shown(Activity activity, Class<T> type) {
        // Returns the first view of the type in AppHost.views order that is also shown, so a
        // hidden view of the same type is passed over.
        for (View v : AppHost.views(activity.getWindow().getDecorView())) {
            if (type.isInstance(v) && v.isShown()) {
                return (T) v;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + AppHost.describe(activity));
    }

    /**
     * A finger on the view at the given fraction of its size, held for the given time (and, if
     * held, until the app waits).
     */
    private void touch(View v, float fx, float fy, long holdMs) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Window coordinates are the view's position plus a fraction of its size. A view at (0,
        // 100), 400 wide and 600 high, with fx 0.9 and fy 0.5, gives x 360 and y 400.
        float x = at[0] + v.getWidth() * fx;
        float y = at[1] + v.getHeight() * fy;
        long down = SystemClock.uptimeMillis();
        // Dispatched from the root view, so any view lying over the target, such as the action
        // bar, can take the touch first.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles for at least 50 ms. A hold of 1500 ms idles for 1500 ms, long enough to count as a
        // long press, while a hold of 0 idles for 50 ms.
        ShadowLooper.idleMainLooper(Math.max(holdMs, 50), TimeUnit.MILLISECONDS);
        // After a hold, the work the long press started must finish before the finger is lifted.
        if (holdMs > 0) {
            host.settle();
        }
        // The up event keeps the down time, so both belong to one gesture.
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }

    /**
     * Two quick taps on the view at the given fraction of its size; the app's threads run while
     * the finger is down.
     */
    private void doubleTap(View v, float fx, float fy) throws InterruptedException {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * fx;
        float y = at[1] + v.getHeight() * fy;
        // Both taps land on the same point; each keeps the finger down for 60 ms of looper time.
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
            // The real sleep lets the app's other threads run while the finger is down; the looper
            // clock moves only through the idling calls.
            Thread.sleep(200);
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        }
        host.settle();
    }

    /** The reading view's mode of the given name and whether it is the active one. */
    private Object mode(String name) {
        // Reads private fields by reflection, so renaming mode, the named mode or activeMode on
        // the view breaks this at run time. The active mode is compared by identity.
        Object modes = ReflectionHelpers.getField(view, "mode");
        Object mode = ReflectionHelpers.getField(modes, name);
        assertTrue(name + " is not the active mode", ReflectionHelpers.getField(modes, "activeMode") == mode);
        return mode;
    }

    /** Listeners registered with the book's markup manager for contents, bookmarks and highlights. */
    private int markupListeners() {
        // Adds up the listener counts of the three collections on the markup manager; the
        // highlight test compares this total before and after the contents dialog.
        int count = 0;
        for (String name : new String[] {"tocListeners", "bookmarkListeners", "highlightListeners"}) {
            count += ((EventListenerCollection) ReflectionHelpers.getField(controller.getState().getMarkupManager(), name)).size();
        }
        return count;
    }

    /**
     * The lower page's number; with two pages shown this is the left-hand one, for example 3 for
     * the group 3 and 4.
     */
    private int page() {
        return current().getLowerPage().getPageNumber();
    }

    @Test
    @Config(application = ReaderApp.class, qualifiers = AppHost.DEVICE)
    public void epubFromTheLibraryTurnsByTapsAndReopensWhereLeft() throws Exception {
        // Four hundred units of text give the book more than one group of pages.
        File book = ReadingTestBooks.epub(folder.getRoot(), "walk.epub", "2.0", "", "", ReadingTestBooks.text(400));
        openFromLibrary("walk.epub", book);
        assertEquals(1, page());

        touch(view, 0.9f, 0.5f, 0);
        // One right-edge tap moves from page 1 to page 3, a whole two-page group.
        assertEquals(3, page());
        touch(view, 0.1f, 0.5f, 0);
        assertEquals(1, page());
        touch(view, 0.9f, 0.5f, 0);

        // Back leaves the reader for the library, and reopen then taps the same cover again.
        host.top().onBackPressed();
        reopen("walk.epub");
        // The book reopens on page 3, the last page read.
        assertEquals(3, page());
    }

    @Test
    @Config(application = ReaderApp.class, qualifiers = AppHost.DEVICE)
    public void epubSelectionHighlightsAndSearchesTheWeb() throws Exception {
        File book = ReadingTestBooks.epub(folder.getRoot(), "marks.epub", "2.0", "", "", ReadingTestBooks.text(40));
        openFromLibrary("marks.epub", book);
        Activity reading = host.top();

        // Search, then the web search in its menu, asks for a web search of the selection
        touch(view, 0.25f, 0.3f, 1500);
        host.click(reading.findViewById(ViewIds.searchButton));
        // The text selection bar's menuPopup field and the list inside it are private, so they are
        // reached by reflection; the item at position 1 is clicked.
        Object popup = ReflectionHelpers.getField(reading.findViewById(ViewIds.text_selection_bar), "menuPopup");
        ListView items = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(popup, "mPopup"), "getListView");
        items.performItemClick(items.getChildAt(1), 1, 1);
        host.settle();
        // host.screens() lists what the app started, so the check looks for a WEB_SEARCH intent in
        // its text.
        assertTrue(host.screens().toString(), host.screens().toString().contains("act=android.intent.action.WEB_SEARCH"));

        // a long press selects; Highlight keeps the selection as a highlight
        touch(view, 0.25f, 0.3f, 1500);
        host.click(reading.findViewById(ViewIds.addHighlightButton));
        // The highlight must be both in the markup manager and stored with the book, which is
        // looked up by its path relative to the card.
        assertEquals(1, controller.getState().getMarkupManager().getHighlights().size());
        assertEquals(1, BookDbOperation.getInstance().getBookByPath("Reader/marks.epub").getMarkupVector(2).size());

        // the contents dialog lists it on its highlights page
        int listening = markupListeners();
        host.click(reading.findViewById(StringIds.menu_toc));
        // The contents dialog is the latest one shown; its pager is moved to the highlights page
        // before the lists are counted.
        android.app.Dialog contents = ShadowDialog.getLatestDialog();
        ((android.support.v4.view.ViewPager) contents.findViewById(ViewIds.gotoPager)).setCurrentItem(2);
        host.settle();
        // Only gotoList lists whose first item is a highlight are counted, so the pages for
        // contents or bookmarks add nothing.
        int listed = 0;
        for (View v : AppHost.views(contents.getWindow().getDecorView())) {
            if (v.getId() == ViewIds.gotoList && ((ListView) v).getCount() > 0
                    && ((ListView) v).getItemAtPosition(0) instanceof IHighlightModel) {
                listed += ((ListView) v).getCount();
            }
        }
        assertEquals(1, listed);
        // Dismissing and settling lets the dialog's pages go before the listeners are counted
        // again.
        contents.dismiss();
        host.settle();
        // and, gone, leaves none of its pages' listeners behind
        assertEquals(listening, markupListeners());

        // a long press on the highlight offers its removal
        touch(view, 0.25f, 0.3f, 1500);
        host.click(reading.findViewById(ViewIds.removeHighlightButton));
        assertTrue(controller.getState().getMarkupManager().getHighlights().isEmpty());
        // A null vector and an empty one both count as nothing stored.
        List<?> stored = BookDbOperation.getInstance().getBookByPath("Reader/marks.epub").getMarkupVector(2);
        assertTrue(String.valueOf(stored), stored == null || stored.isEmpty());
    }

    @Test
    @Config(application = ReaderApp.class, qualifiers = AppHost.DEVICE)
    public void epubBookmarkCornerAddsAndRemovesABookmark() throws Exception {
        // The first corner tap must add a bookmark and the second must remove it.
        openFromLibrary("corner.epub", ReadingTestBooks.epub(folder.getRoot(), "corner.epub", "2.0", "", "",
                ReadingTestBooks.text(40)));

        // the action bar, when shown, lies over the corner: a tap in the middle shows or hides it
        for (int i = 0; i < 2 && host.top().getActionBar().isShowing(); i++) {
            touch(view, 0.5f, 0.5f, 0);
        }
        // A tap at 99% of the width and 2% of the height lands in the top right corner.
        touch(view, 0.99f, 0.02f, 0);
        assertEquals(1, controller.getState().getMarkupManager().getBookmarks().size());
        touch(view, 0.99f, 0.02f, 0);
        assertTrue(controller.getState().getMarkupManager().getBookmarks().isEmpty());
    }

    @Test
    @Config(application = ReaderApp.class, qualifiers = AppHost.DEVICE)
    public void pdfPageZoomsOnADoubleTap() throws Exception {
        // A four-page PDF opened from the library.
        openFromLibrary("plain.pdf", ReadingTestBooks.pdf(folder.getRoot(), "plain.pdf", 4));

        // A double tap on the left quarter of the page.
        doubleTap(view, 0.25f, 0.5f);
        // mode() first checks that zoomMode is the active mode; its scale must then be above 1.
        float scale = ReflectionHelpers.callInstanceMethod(mode("zoomMode"), "getScale");
        assertTrue("scale " + scale, scale > 1f);
    }

    @Test
    @Config(application = ReaderApp.class, qualifiers = AppHost.DEVICE)
    public void comicFromTheLibraryPagesByTaps() throws Exception {
        // Six pages of 600 by 900 under the title "strip"; the test checks that it opens as CBZ.
        openFromLibrary("strip", ReadingTestBooks.comic(folder.getRoot(), "strip.cbz", 6, 600, 900));
        assertEquals(ReadingEnums.DocumentType.CBZ, controller.getState().getDocumentType());
        assertEquals(1, page());

        // As with the EPUB, a right-edge tap moves forward two pages and a left-edge tap moves
        // back two.
        touch(view, 0.9f, 0.5f, 0);
        assertEquals(3, page());
        touch(view, 0.1f, 0.5f, 0);
        assertEquals(1, page());
    }

    @Test
    public void comicOpensRendersAndTurnsPages() throws Exception {
        File book = ReadingTestBooks.comic(folder.getRoot(), "book.cbz", 6, 120, 180);
        // CBZ is opened with version 0, and the open must report no error.
        assertEquals(ReaderErrors.DocumentOpenErrors.None, open(book, ReadingEnums.DocumentType.CBZ, 0));

        // two pages side by side, each rendered at the image size
        awaitPages(1, 2);
        // The cast to PageModel gives access to the texture, whose size must equal the 120 by 180
        // image.
        PageModel first = (PageModel) current().getLowerPage();
        assertEquals(120, first.getTextureResource().getWidth());
        assertEquals(180, first.getTextureResource().getHeight());
        // The total page count is compared as a double with no tolerance, so it must be exactly 6.
        assertEquals(6.0, controller.getState().getTotalPageCount(), 0);
        assertFalse(controller.canTurnBackward());

        // a tap on the right edge turns forward
        tap(RendererConfig.getScreenRect().width() * 0.9f, RendererConfig.getScreenRect().height() / 2);
        // Waiting for pages 3 and 4 before reading touches ensures the tap has been handled.
        awaitPages(3, 4);
        assertTrue(touches.contains("tap Right"));
        assertTrue(touches.contains("turned"));

        // true turns forward; from 3 and 4 this reaches the last group, 5 and 6.
        controller.turnPage(true);
        awaitPages(5, 6);
        // After the last group, no forward turn is possible.
        assertFalse(controller.canTurnForward());

        controller.turnPage(false);
        awaitPages(3, 4);
    }

    @Test
    public void swipeToTheLeftTurnsForwardWithoutAnimation() throws Exception {
        File book = ReadingTestBooks.comic(folder.getRoot(), "book.cbz", 6, 60, 90);
        open(book, ReadingEnums.DocumentType.CBZ, 0);
        awaitPages(1, 2);
        // With no page transition, the turn lays out without animating.
        view.getSettings().getPageTransitionSetting().setValue(ReadingEnums.PageTransitionEnum.None, false);

        // a quick swipe from right to left, its events in one go
        float width = RendererConfig.getScreenRect().width();
        float y = RendererConfig.getScreenRect().height() / 2;
        // The finger goes down at 80% of the width and moves left in steps of 15% every 10 ms,
        // then lifts at 20%. With a width of 480, it goes down at 384, moves to 312, 240 and 168,
        // and lifts at 96 after 40 ms.
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width * 0.8f, y, 0));
        for (int i = 1; i <= 3; i++) {
            view.onTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, width * (0.8f - 0.15f * i), y, 0));
        }
        view.onTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, width * 0.2f, y, 0));
        // The events were sent without idling between them; the looper is idled only afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        awaitPages(3, 4);
    }

    @Test
    public void tableOfContentsJumpAndJumpBack() throws Exception {
        File book = ReadingTestBooks.comic(folder.getRoot(), "book.cbz", 6, 60, 90);
        open(book, ReadingEnums.DocumentType.CBZ, 0);
        awaitPages(1, 2);

        // The raw List is cast to ITocItem item by item; a six-image comic gives one entry per
        // image.
        List toc = controller.getState().getMarkupManager().getTableOfContents();
        assertEquals(6, toc.size());
        assertEquals("page05.png", ((ITocItem) toc.get(4)).getName());

        // The jump passes true, and the controller must then have a previous location to go back
        // to.
        controller.jumpToLocation(((ITocItem) toc.get(4)).getLocation(), true);
        awaitPages(5, 6);
        assertTrue(controller.hasPreviousJumpLocation());

        // Going back returns to pages 1 and 2, and the jump history is then empty.
        controller.jumpToPreviousLocation();
        awaitPages(1, 2);
        assertFalse(controller.hasPreviousJumpLocation());
    }

    @Test
    public void bookmarkToggledOnAndOff() throws Exception {
        File book = ReadingTestBooks.comic(folder.getRoot(), "book.cbz", 4, 60, 90);
        open(book, ReadingEnums.DocumentType.CBZ, 0);
        awaitPages(1, 2);
        // The same page object is used for both toggles, while the checks below read the group
        // fresh.
        IPageModel page = current().getLowerPage();

        // toggleBookmark returns true both times; the markup event shows which way it went.
        assertTrue(controller.toggleBookmark(page, current(), true));
        assertEquals("bookmark added", next());
        assertTrue(current().getLowerPage().hasBookmark());
        assertEquals(1, controller.getState().getMarkupManager().getBookmarks().size());

        assertTrue(controller.toggleBookmark(page, current(), true));
        assertEquals("bookmark removed", next());
        assertFalse(current().getLowerPage().hasBookmark());
        assertTrue(controller.getState().getMarkupManager().getBookmarks().isEmpty());
    }

    @Test
    public void pagesVisibleSettingLaysPagesOutAgain() throws Exception {
        File book = ReadingTestBooks.comic(folder.getRoot(), "book.cbz", 4, 60, 90);
        open(book, ReadingEnums.DocumentType.CBZ, 0);
        awaitPages(1, 2);

        // Setting the pages visible to One lays the book out again as single pages, so
        // awaitPages(1) expects a group of one.
        view.getSettings().getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
        awaitPages(1);
        // With single pages, a forward turn goes from 1 to 2.
        controller.turnPage(true);
        awaitPages(2);
    }

    @Test
    public void openErrorsReachTheListener() throws Exception {
        // The file is never created, so opening it reports FileNotFound.
        File missing = new File(folder.getRoot(), "missing.epub");
        assertEquals(ReaderErrors.DocumentOpenErrors.FileNotFound, open(missing, ReadingEnums.DocumentType.EPUB, 2));
        assertFalse(controller.isOpen());
        // Tears down the first view before open() replaces the field; @After then closes the
        // second.
        close();

        // newFile creates an empty file, which opening as CBZ reports as Unknown.
        File notAZip = folder.newFile("broken.cbz");
        assertEquals(ReaderErrors.DocumentOpenErrors.Unknown, open(notAZip, ReadingEnums.DocumentType.CBZ, 0));
        assertFalse(controller.isOpen());
    }

    @Test
    public void epubSearchFindsEveryMatchInOrder() throws Exception {
        File book = ReadingTestBooks.epub(folder.getRoot(), "book.epub", "2.0", "", "",
                "A unicorn walked in. The second unicorn ran.");
        assertEquals(ReaderErrors.DocumentOpenErrors.None, open(book, ReadingEnums.DocumentType.EPUB, 2));

        // onSearchComplete may be called on another thread, so the results are passed through a
        // blocking queue.
        final BlockingQueue<List<ISearchResultModel>> done = new LinkedBlockingQueue<List<ISearchResultModel>>();
        controller.startSearch("unicorn", true, null, false, new ISearchListener() {
            public void onSearchProgress(ISearchResultModel result) {
            }
            public void onSearchComplete(List<ISearchResultModel> results) {
                done.add(results);
            }
            public android.os.Handler getHandler() {
                return null;
            }
        }, ReadingEnums.TextType.Word, 0, 0, 21);
        // Waits up to 20 seconds; poll returns null if the search never completes.
        List<ISearchResultModel> results = done.poll(20, TimeUnit.SECONDS);

        assertEquals(2, results.size());
        // The first match must come before the second, compared by page position.
        assertTrue(results.get(0).getLocationStart().getPagePosition()
                < results.get(1).getLocationStart().getPagePosition());
        assertFalse(controller.getState().isSearching());
    }

    @Test
    public void dotbookComicSavedAtPercentZeroOpensAtTheFirstPage() throws Exception {
        File book = folder.newFile("comic.book");
        // A DOTBOOK file holding plain text, opened with the Graphic configuration and "comic" as
        // the last open argument.
        Files.write(book.toPath(), ReadingTestBooks.text(400).getBytes("UTF-8"));
        view = new ReadingView(RuntimeEnvironment.getApplication());
        view.initialize(ReadingEnums.DocumentType.DOTBOOK, ReadingEnums.DocumentType.DOTBOOK, 0,
                ReadingEnums.DocumentConfiguration.Graphic);
        controller = view.getDocumentController();
        // Only the state listener is registered here, so the next event is the open result.
        controller.registerListener(stateListener, null);
        controller.open(book.getPath(), ReadingEnums.DocumentType.DOTBOOK, ReadingEnums.DocumentType.DOTBOOK, 0,
                null, 0f, "comic");

        assertEquals(ReaderErrors.DocumentOpenErrors.None, next());
        assertTrue(controller.getState().getTotalPageCount() > 1);
        // The current location must be at page position 0, and the book must have more than one
        // page.
        assertEquals(0, controller.getState().getCurrentLocation().getPagePosition(), 0);
    }

    @Test
    public void epubHighlightAddedToPageAndRemoved() throws Exception {
        openEpubPage("Some words to mark.");
        IPageModel page = current().getLowerPage();
        // The highlight spans the whole first page, from its start location to its end location.
        HighlightModel highlight = new HighlightModel(page.getLocationStart(), page.getLocationEnd(), "t", "c");

        controller.addHighlight(highlight, true);
        // Adding and removing each produce exactly one event, read in order.
        assertEquals("highlight added", next());
        assertFalse(current().getLowerPage().getHighlights().isEmpty());

        controller.removeHighlight(highlight, true);
        assertEquals("highlight removed", next());
        assertTrue(current().getLowerPage().getHighlights().isEmpty());
    }

    @Test
    public void fontScaleSettingReachesTheDocumentLayout() throws Exception {
        openEpubPage("Text.");
        // The page's jump id before the change; a new id shows the page was laid out again.
        final int jumpId = current().getLowerPage().getJumpId();

        view.getSettings().getFontScaleSetting().setValue(176, true);

        // The page layout takes the new font scale as soon as setValue returns; only the relayout
        // is awaited.
        assertEquals(176, controller.getState().getPageLayout().getFontScale());
        await(new Callable<Boolean>() {
            public Boolean call() {
                return current().getLowerPage().getJumpId() != jumpId && current().getLowerPage().isPopulated();
            }
        });
    }

    @Test
    public void epub3PackageSetsContentLayout() throws Exception {
        // Fixed-layout, portrait and spread metadata plus an original resolution of 600 by 800 in
        // an EPUB 3 package, with right-to-left page progression.
        File book = ReadingTestBooks.epub(folder.getRoot(), "book.epub", "3.0",
                "<meta property=\"rendition:layout\">pre-paginated</meta>"
                        + "<meta property=\"rendition:orientation\">portrait</meta>"
                        + "<meta property=\"rendition:spread\">none</meta>"
                        + "<meta name=\"original-resolution\" content=\"600x800\"/>",
                "page-progression-direction=\"rtl\"", "Fixed.");
        assertEquals(ReaderErrors.DocumentOpenErrors.None, open(book, ReadingEnums.DocumentType.EPUB, 3));

        // The test requires the content layout, orientation and spread to follow the package
        // metadata. Spread "none" is expected to come out as Full.
        assertEquals(ReadingEnums.ContentLayoutEnum.Fixed, controller.getState().getContentLayout());
        assertEquals(ReadingEnums.ContentOrientationEnum.Portrait, controller.getState().getContentOrientation());
        assertEquals(ReadingEnums.ContentSpreadEnum.Full, controller.getState().getContentSpread());
        // The viewport size comes from the original-resolution meta, 600 wide and 800 high.
        assertEquals(600, controller.getState().getViewportWidth());
        assertEquals(800, controller.getState().getViewportHeight());
    }
}
