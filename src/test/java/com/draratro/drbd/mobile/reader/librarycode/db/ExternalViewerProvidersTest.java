/*
 * Exercises two content providers through the app's ContentResolver the way an outside viewer
 * would: a book row addressed by its file path, and a single settings row. Each test writes with
 * update and then queries the same URI back with a projection, so the read proves the write
 * landed. The book test first stores the row through BookDbOperation under a Reader-relative path.
 * The provider must then resolve the absolute path of that same file to the stored row.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The queries the external comic/picture viewer makes of the books and settings providers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ExternalViewerProvidersTest {

    @Test
    public void viewerReadsBookByPathAndSavesItsReadLevel() {
        ReaderApp app = LibraryTestEnv.start();
        ContentResolver resolver = app.getContentResolver();
        Book book = new Book("Reader/comics/one.cbz");
        book.setTitle("Comic One");
        assertTrue(BookDbOperation.getInstance().addBook(book, false));
        // The row was stored as Reader/comics/one.cbz, but the URI carries the absolute path of
        // that file under readerDir(), so update and query only succeed if the two forms are
        // matched.
        Uri uri = BooksDbPVContentDescriptor.getURI(
                new File(LibraryTestEnv.readerDir(), "comics/one.cbz").getAbsolutePath(), false);

        ContentValues values = new ContentValues();
        values.put("readlevel", 42);
        // A column the table lacks is sent along, yet update must still report exactly one changed
        // row, so an unknown key cannot make the whole write fail.
        values.put("no_such_column", "dropped");
        assertEquals(1, resolver.update(uri, values, null, null));

        // The projection fixes the cursor indexes: title is 0 and readlevel is 1.
        Cursor cursor = resolver.query(uri, new String[] { "title", "readlevel" }, null, null, null);
        try {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("Comic One", cursor.getString(0));
            assertEquals(42, cursor.getInt(1));
        } finally {
            // Closed in finally, so a failing assertion does not leave the cursor open for later
            // tests.
            cursor.close();
        }
    }

    @Test
    public void viewerWritesAndReadsReadingSettings() {
        ReaderApp app = LibraryTestEnv.start();
        ContentResolver resolver = app.getContentResolver();
        // The settings URI names no row; update and query both act on a single row, as the counts
        // of 1 show.
        Uri uri = SettingsContentDescriptor.getURI();

        ContentValues values = new ContentValues();
        values.put(SettingsContentDescriptor$Columns.FONTSIZE, 5);
        values.put(SettingsContentDescriptor$Columns.PAGESTYLE, "night");
        assertEquals(1, resolver.update(uri, values, null, null));

        // FONTSIZE lands at index 0 and PAGESTYLE at 1, matching the 5 and night written above.
        Cursor cursor = resolver.query(uri, new String[] { SettingsContentDescriptor$Columns.FONTSIZE,
                SettingsContentDescriptor$Columns.PAGESTYLE }, null, null, null);
        try {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(5, cursor.getInt(0));
            assertEquals("night", cursor.getString(1));
        } finally {
            cursor.close();
        }
    }
}
