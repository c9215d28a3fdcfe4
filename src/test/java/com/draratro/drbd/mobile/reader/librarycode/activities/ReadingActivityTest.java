/*
 * Opens a book in the reading screen and checks how it behaves. Each test starts a fresh library
 * environment, writes a small EPUB into the Reader folder and inserts a matching book row. It then
 * builds ReadingActivity from an intent naming that path, and idles the main looper before looking
 * at the screen. The tests cover the reading view and retained state, the order in which Back
 * dismisses things, how a version-3 book opens in landscape, and how the document's bookmark
 * events reach the book's stored markups.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.KeyEvent;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.reading2.android.ReadingView;
import com.draratro.drbd.reading2.android.model.BookmarkModel;
import com.draratro.drbd.reading2.android.model.LocationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ReadingActivityTest {

    /**
     * Uses no EPUB version and the default view settings for a book, for tests that need only an
     * ordinary open book.
     */
    private static ReadingActivity open() throws Exception {
        return open(null, BookUtils.getDefaults("book"));
    }

    /** Opens the book, whose row holds the given EPUB version and view settings (user_prefs). */
    private static ReadingActivity open(String epubVersion, int userPrefs) throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        LibraryTestEnv.writeEpub(LibraryTestEnv.readerDir(), "reading.epub", "Reading Test");
        // The card-relative path must match the file written above and the bookPath extra below,
        // since the screen finds the row by it.
        Book book = new Book("Reader/reading.epub");
        book.setTitle("Reading Test");
        book.setBookFormat("application/epub+zip");
        book.setEpub_version(epubVersion);
        book.setUserPrefs(userPrefs);
        ContentValues values = new ContentValues();
        // The book's fields are written into ContentValues, so the row is inserted in the form the
        // database layer stores.
        book.serializeValues(values);
        BookDbOperation.getInstance().insertBook(values);

        Intent intent = new Intent(app, ReadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bookPath", "Reader/reading.epub");
        // -1 names no annotation, so the book opens without going to one.
        intent.putExtra("annotationID", -1);
        ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, intent).setup().get();
        // Runs the work the screen posted while opening, before the caller inspects it.
        ShadowLooper.idleMainLooper();
        return reading;
    }

    /**
     * Opened as ReadingActivityLauncher opens a book; Back first closes what is shown over the
     * page and then closes the book with result 10.
     */
    @Test
    public void opensTheBookAndBackClosesOverlaysBeforeTheBook() throws Exception {
        ReadingActivity reading = open();
        assertTrue(reading.findViewById(ViewIds.reading_view) instanceof ReadingView);
        assertEquals("Reading Test", reading.retainedState.book.getTitle());

        // Puts the settings overlay up, so the first Back has something to dismiss.
        reading.stateManager.setState(ReadingActivity$OverlayState.Settings, ReadingActivity$ActionBarState.Normal);
        reading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ReadingActivity$OverlayState.Gone, reading.stateManager.getOverlayState());
        assertFalse(reading.isFinishing());

        // No overlay is left, so this second Back closes the book itself.
        reading.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(10, shadowOf(reading).getResultCode());
        assertTrue(reading.isFinishing());
    }

    /** An EPUB 3 book whose row holds no view settings, so no two-page choice, opens in landscape. */
    @Test
    @Config(qualifiers = "land")
    public void anEpub3BookWithoutViewSettingsOpensInLandscape() throws Exception {
        ReadingActivity reading = open("3.0", 0);
        assertTrue(reading.findViewById(ViewIds.reading_view) instanceof ReadingView);
        // The version string 3.0 from the row is held as the whole number 3.
        assertEquals(3, reading.retainedState.epubVersion);
        assertFalse(reading.isFinishing());
    }

    /** A bookmark the document reports as added is stored with the book, and removed again. */
    @Test
    public void bookmarksFollowTheDocumentIntoTheDatabase() throws Exception {
        ReadingActivity reading = open();
        BookmarkModel bookmark = new BookmarkModel();
        bookmark.setLocation(new LocationModel("chapter-2".getBytes()));
        bookmark.setTitle("Chapter 2");

        // The handler turns the document's added-bookmark event into a stored markup. As the
        // assertions show, markup vector 1 is the one that holds it.
        reading.bookmarkHandler.onBookmarkAddedEvent(bookmark, true);
        ArrayList stored = reading.retainedState.book.getMarkupVector(1);
        assertEquals(1, stored.size());
        assertEquals("Chapter 2", ((Annotation) stored.get(0)).getBookmark_title());

        reading.bookmarkHandler.onBookmarkRemovedEvent(bookmark, true);
        // After removal the vector may be absent or empty; both count as no stored bookmark.
        assertTrue(reading.retainedState.book.getMarkupVector(1) == null || reading.retainedState.book.getMarkupVector(1).isEmpty());
    }
}
