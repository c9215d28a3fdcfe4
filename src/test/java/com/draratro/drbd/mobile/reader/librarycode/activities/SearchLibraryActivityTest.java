/*
 * Tests the library search screen. Book rows are inserted straight into the database, and
 * SearchLibraryActivity is built from the extras that a books-section search sends. One test
 * checks which rows the query matches and how the first result reads. The other taps the same
 * result twice in a row, and checks that only one reading screen starts and no error toast
 * appears.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class SearchLibraryActivityTest {

    /**
     * Fills only the fields the search looks at. No file is written, so these rows can be listed
     * but not opened.
     */
    private static void addBook(String path, String title, String author) {
        Book book = new Book(path);
        book.setTitle(title);
        book.setAuthor(author);
        book.setBookType("book");
        ContentValues values = new ContentValues();
        book.serializeValues(values);
        BookDbOperation.getInstance().insertBook(values);
    }

    /** The intent MenuitemHandlerSearch sends for a search in the books section. */
    @Test
    public void listsTheBooksWhoseTitleOrAuthorHoldsTheQuery() {
        ReaderApp app = LibraryTestEnv.start();
        addBook("Reader/moby.epub", "Moby Dick", "Herman Melville");
        addBook("Reader/emma.epub", "Emma", "Jane Austen");
        addBook("Reader/typee.epub", "Typee", "Herman Melville");

        Intent intent = new Intent(app, SearchLibraryActivity.class);
        // The query is lowercase while the stored names are capitalised, so the two matches show
        // that the search ignores case. The third book, by another author, is left out.
        intent.putExtra("Search Key", "melville");
        intent.putExtra("LibView Section", 17);
        // The group extras are put explicitly as null, the way the sender passes them when no
        // group is selected.
        intent.putExtra("Group Name Selected", (String) null);
        intent.putExtra("Group Type", (String) null);
        intent.putExtra("LibView State", 7);
        SearchLibraryActivity search = Robolectric.buildActivity(SearchLibraryActivity.class, intent).setup().get();

        assertEquals(2, search.resultList.getAdapter().getCount());
        // The adapter's items are cursors positioned on their row, so columns are read by name.
        Cursor first = (Cursor) search.resultList.getAdapter().getItem(0);
        assertEquals("Herman Melville", first.getString(first.getColumnIndex("author")));
    }

    /** A second tap on a result within 3 s opens nothing more and reports no error. */
    @Test
    public void secondTapOnAResultWithinThreeSecondsIsIgnored() throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        // This book has a real file, so opening it succeeds and no error toast is expected from
        // the first tap.
        LibraryTestEnv.writeEpub(LibraryTestEnv.readerDir(), "moby.epub", "Moby Dick");
        addBook("Reader/moby.epub", "Moby Dick", "Herman Melville");

        Intent intent = new Intent(app, SearchLibraryActivity.class);
        intent.putExtra("Search Key", "melville");
        intent.putExtra("LibView Section", 17);
        intent.putExtra("LibView State", 7);
        SearchLibraryActivity search = Robolectric.buildActivity(SearchLibraryActivity.class, intent).setup().get();
        long id = search.resultList.getAdapter().getItemId(0);
        search.onItemClick(search.resultList, null, 0, id);
        // The second tap comes at once, well within the three-second window.
        search.onItemClick(search.resultList, null, 0, id);
        ShadowLooper.idleMainLooper();

        assertEquals(ReadingActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Each call takes the next started activity off the queue, so null here means the second
        // tap started nothing.
        assertNull(shadowOf(search).getNextStartedActivity());
        assertFalse(ShadowToast.showedToast(app.getString(StringIds.error_opening_book)));
    }
}
