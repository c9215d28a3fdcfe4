/*
 * Exercises the library's home screen and the pager activity it opens for a section, with books
 * and collections inserted straight into the database through BookDbOperation and
 * CollectionDbOperation. Taps go through the real lists and grids, found by the text they show;
 * started activities are read back from the home activity's shadow, and menus are built by hand
 * the way the window builds its options panel. Posted work is drained with
 * ShadowLooper.idleMainLooper, and outcomes that may land later, such as a reordered list or a
 * removed collection, are polled through LibraryTestEnv.await.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.fragments.HomePageFragment;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.SonyViewPager;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.start.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.sql.Timestamp;

/** The library: its home screen and the paged sections it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class LibraryScreensTest {

    /**
     * RouterActivity forwards a book from a notification with its section; the home screen shows
     * its page and opens that section of the library.
     */
    @Test
    public void homeShowsItsPageAndOpensTheForwardedSection() {
        ReaderApp app = LibraryTestEnv.start();
        Intent intent = new Intent(app, HomeActivity.class);
        // The section is passed by its display string; the test expects it to arrive at the pager
        // as section 16.
        intent.putExtra("opensection", app.getString(StringIds.sectionHistory));
        intent.putExtra("openbookpath", "Reader/forwarded.epub");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(home.getSupportFragmentManager().findFragmentById(ViewIds.homePageFragment) instanceof HomePageFragment);
        // The home tutorial may come first on a first start.
        Intent section = shadowOf(home).getNextStartedActivity();
        // Skips any other started activity, such as the tutorial, up to the pager start; null
        // means no section was opened, which the next assert reports.
        while (section != null && !SonyViewPagerActivity.class.getName().equals(section.getComponent().getClassName())) {
            section = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull(section);
        assertEquals(16, section.getIntExtra("LibView Section", 0));
    }

    /**
     * Started while the card is not mounted, the home screen hands over to the router; it resumes
     * once the card is back.
     */
    @Test
    public void homeStartedWithoutTheCardResumesOnceTheCardIsMounted() {
        ReaderApp app = LibraryTestEnv.start();
        // The card is unmounted before create and start, so the home screen takes its no-card
        // path; setup is not used so resume can follow the card's return.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).create().start();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resumed with the card mounted, the home screen must stay running rather than finish.
        controller.resume();
        assertFalse(controller.get().isFinishing());
    }

    /** A section as the home screen opens it: the pager with the section's books. */
    @Test
    public void sectionOpensItsPager() {
        ReaderApp app = LibraryTestEnv.start();
        Book book = new Book("Reader/paged.epub");
        book.setTitle("Paged");
        book.setBookType("book");
        ContentValues values = new ContentValues();
        // serializeValues fills the row from the Book's fields so insertBook stores it as the app
        // would; it is inserted before the activity starts so the section has a page to show.
        book.serializeValues(values);
        BookDbOperation.getInstance().insertBook(values);

        Intent intent = new Intent(app, SonyViewPagerActivity.class);
        // State 7 and section 17 are passed as extras; the test only requires that the pager then
        // has at least one page.
        intent.putExtra("LibView State", 7);
        intent.putExtra("LibView Section", 17);
        SonyViewPagerActivity library = Robolectric.buildActivity(SonyViewPagerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        SonyViewPager pager = (SonyViewPager) library.findViewById(ViewIds.viewPagerId);
        assertNotNull(pager.getAdapter());
        assertTrue(pager.getAdapter().getCount() > 0);
    }

    /**
     * A collection tile opens the collection's books; a long press offers rename, which refuses
     * an empty name and keeps a new one, and delete.
     */
    @Test
    public void collectionTileOpensItsBooksAndLongPressRenamesAndDeletesIt() throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        final CollectionDbOperation collections = CollectionDbOperation.getInstance();
        collections.createCollection("Shelf", false, null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();

        // A short tap on the collection's tile starts the pager with section 20 and the
        // collection's name as extras.
        tapTile(home, "Shelf", false);
        Intent opened = opened(home);
        assertEquals(20, opened.getIntExtra("LibView Section", 0));
        assertEquals("Shelf", opened.getCharSequenceExtra("Collection Name").toString());

        // The blank name comes first: it is refused, so the tile still reads Shelf on the second
        // pass, whose name Novels then replaces it; if the blank were accepted, tapTile would find
        // no Shelf and fail.
        for (String name : new String[] {"  ", "Novels"}) {
            // the long-pressed tile's mark, its background, shows around its cover
            assertTrue(tapTile(home, "Shelf", true).findViewById(ViewIds.tileCover).getLeft() > 0);
            // The rename item is matched by its visible text among shown views, so the menu must
            // be on screen after the long press.
            shown(home, app.getString(com.draratro.drbd.mobile.reader.librarycode.R.string.menu_rename)).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog's first EditText is taken as the name field.
            LibraryTestEnv.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertFalse(collections.isCollectionExists("Shelf"));
        assertTrue(collections.isCollectionExists("Novels"));

        tapTile(home, "Novels", true);
        shown(home, app.getString(StringIds.ui_label_remove_collection)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polled rather than checked at once, since the removal may not be done when the click
        // returns.
        assertTrue(LibraryTestEnv.await(() -> !collections.isCollectionExists("Novels")));
    }

    /** Each sort item of a section's menu orders its books by what it says and is checked after. */
    @Test
    public void sortItemsOrderTheBooksByWhatTheySay() throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        // title, author, date added, last read
        Object[][] books = {{"Alpha", "Zulu", 3L, 1L}, {"Bravo", "Young", 1L, 3L}, {"Charlie", "Xavier", 2L, 2L}};
        for (Object[] b : books) {
            Book book = new Book("Reader/" + b[0] + ".epub");
            book.setTitle((String) b[0]);
            book.setSortTitle((String) b[0]);
            book.setSortAuthor((String) b[1]);
            book.setCreateddate(new Timestamp((Long) b[2] * 1000));
            book.setModifieddate(new Timestamp((Long) b[3] * 1000));
            book.setBookType("book");
            ContentValues values = new ContentValues();
            book.serializeValues(values);
            BookDbOperation.getInstance().insertBook(values);
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        tapTile(home, "Books", false);
        final SonyViewPagerActivity library = Robolectric.buildActivity(SonyViewPagerActivity.class, opened(home)).setup().get();
        // Waits until the list shows exactly the three books before any sort is chosen.
        assertTrue(LibraryTestEnv.await(() -> shownTitles(library) != null));

        int[] items = {ViewIds.menu_optsortby_descending_author, ViewIds.menu_optsortby_date_added,
                ViewIds.menu_optsortby_descending_lastread, ViewIds.menu_optsortby_descending_title};
        final String[] orders = {"Charlie Bravo Alpha", "Alpha Charlie Bravo", "Bravo Charlie Alpha", "Alpha Bravo Charlie"};
        // Each pass opens the sort submenu, picks the item and waits for the expected order, then
        // rebuilds the menu and opens the submenu again, so the checked state is read from a
        // freshly prepared menu, not the one clicked.
        for (int i = 0; i < items.length; i++) {
            android.view.Menu menu = optionsMenu(library);
            library.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(ViewIds.menu_optmain_sort_by));
            library.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(items[i]));
            // Copied to a final local so the await lambda can capture it.
            final String order = orders[i];
            assertTrue(order, LibraryTestEnv.await(() -> order.equals(shownTitles(library))));
            menu = optionsMenu(library);
            library.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(ViewIds.menu_optmain_sort_by));
            assertTrue(menu.findItem(items[i]).isChecked());
        }
    }

    /** An empty query in the library's search field asks for a text to search. */
    @Test
    public void emptySearchAsksForAText() {
        ReaderApp app = LibraryTestEnv.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        android.view.Menu menu = optionsMenu(home);
        // Selecting the search item expands its action view so the search field inside it can be
        // found.
        home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(ViewIds.menuSearch));
        ((TextView) menu.findItem(ViewIds.menuSearch).getActionView().findViewById(ViewIds.searchTextEd))
                .onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The field is left empty, so the search action must answer with this toast.
        assertEquals("Enter a text to search", ShadowToast.getTextOfLatestToast());
    }

    /** The library screen that the home screen started. */
    private static Intent opened(Activity home) {
        // Takes started activities in order, dropping any that are not the pager; a pager start is
        // expected to be among them.
        Intent opened = shadowOf(home).getNextStartedActivity();
        while (!SonyViewPagerActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(home).getNextStartedActivity();
        }
        return opened;
    }

    /** The options menu as the window builds it for the overflow. */
    private static android.view.Menu optionsMenu(Activity activity) {
        // onCreatePanelMenu fills the menu and onPreparePanel then updates it, such as the checked
        // sort item; in the other order there would be no items to prepare.
        android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** The titles of the shown book list, in its order. */
    private static String shownTitles(Activity activity) {
        for (View v : AppHost.views(activity.getWindow().getDecorView())) {
            // Only a shown list with exactly three children counts, so this returns null until the
            // three books are laid out, which is what the await callers wait for.
            if (v instanceof AbsListView && v.isShown() && ((AbsListView) v).getChildCount() == 3) {
                StringBuilder titles = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    // Titles are joined by single spaces, e.g. "Alpha Bravo Charlie".
                    titles.append(i > 0 ? " " : "").append(((TextView) ((AbsListView) v).getChildAt(i)
                            .findViewById(ViewIds.BOOK_SHELF_GRID_BOOK_TITLE)).getText());
                }
                return titles.toString();
            }
        }
        return null;
    }

    /** A tap (or long press) on the home screen tile with the given title, as its grid hands it on. */
    private static View tapTile(Activity home, String title, boolean longPress) {
        View tile = shown(home, title);
        // Climbs from the matched text to the ancestor that is a direct child of the list or grid,
        // the only views it has positions for.
        while (!(tile.getParent() instanceof AbsListView)) {
            tile = (View) tile.getParent();
        }
        AbsListView grid = (AbsListView) tile.getParent();
        int position = grid.getPositionForView(tile);
        if (longPress) {
            // A long press calls the grid's long-click listener directly with the arguments a real
            // long press passes; a short tap goes through performItemClick.
            grid.getOnItemLongClickListener().onItemLongClick(grid, tile, position, grid.getItemIdAtPosition(position));
        } else {
            grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        }
        // Idles the looper so the started activity, menu or dialog exists before the caller looks
        // for it.
        ShadowLooper.idleMainLooper();
        return tile;
    }

    private static View shown(Activity activity, String text) {
        // Returns the first shown TextView whose whole text equals the given one; hidden views and
        // texts that only contain it are skipped.
        for (View v : AppHost.views(activity.getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                return v;
            }
        }
        // Names the text and describes the activity so a failed lookup shows what was on screen.
        throw new AssertionError("no \"" + text + "\" on " + AppHost.describe(activity));
    }
}
