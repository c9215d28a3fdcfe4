/*
 * Tests the annotation content provider through the app's ContentResolver, with URIs built by
 * AnnotationDbContentDescriptor from either a book's absolute path or an annotation id. Rows are
 * ContentValues from the annotation helper at the bottom, and queries read them back by column
 * name. The first test shows that a path URI scopes both insert and query to one book, and that
 * the stored path is relative to LibraryTestEnv.readerDir. The second shows that an id URI fixes
 * the row id, and the third that AnnotationDbOperation.fixPositionFormat rewrites stored positions
 * in place.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.UpgradeActivity;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class AnnotationsDbContentProviderTest {

    /** The reading view stores a bookmark and a highlight for a book and reads them back. */
    @Test
    public void bookmarkAndHighlightAreStoredAndReadBackForTheirBook() {
        ReaderApp app = LibraryTestEnv.start();
        ContentResolver resolver = app.getContentResolver();
        String bookPath = new File(LibraryTestEnv.readerDir(), "novels/one.epub").getAbsolutePath();
        Uri bookUri = AnnotationDbContentDescriptor.getURI(bookPath, false);

        assertNotNull(resolver.insert(bookUri, annotation(1, "Chapter 1", new byte[] { 1, 2 }, null)));
        assertNotNull(resolver.insert(bookUri, annotation(2, "a fine line", new byte[] { 3 }, new byte[] { 4 })));
        // An annotation for another book, which the query below must not return.
        resolver.insert(AnnotationDbContentDescriptor.getURI(
                new File(LibraryTestEnv.readerDir(), "other.epub").getAbsolutePath(), false),
                annotation(1, "elsewhere", new byte[] { 9 }, null));

        // Ordering by anno_type puts the bookmark (1) before the highlight (2), so the cursor is
        // read in that order.
        Cursor cursor = resolver.query(bookUri, null, null, null, "anno_type");
        try {
            // The count is 2, not 3: the path in the URI leaves out the other book's annotation.
            assertEquals(2, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(cursor.getColumnIndex("anno_type")));
            assertEquals("Chapter 1", cursor.getString(cursor.getColumnIndex("markuptitle")));
            assertArrayEquals(new byte[] { 1, 2 }, cursor.getBlob(cursor.getColumnIndex("begin_pos")));
            assertTrue(cursor.moveToNext());
            assertEquals(2, cursor.getInt(cursor.getColumnIndex("anno_type")));
            assertArrayEquals(new byte[] { 4 }, cursor.getBlob(cursor.getColumnIndex("end_pos")));
            // The stored path is relative: the absolute prefix up to readerDir is kept as
            // "Reader/", so <readerDir>/novels/one.epub is read back as Reader/novels/one.epub.
            assertEquals("Reader/novels/one.epub", cursor.getString(cursor.getColumnIndex("bookpath")));
        } finally {
            cursor.close();
        }
    }

    /** An annotation inserted through its id URI is stored under that id. */
    @Test
    public void annotationInsertedByIdKeepsThatId() {
        ReaderApp app = LibraryTestEnv.start();
        // Inserting through the id URI for 7 returns a URI ending in 7, not in a newly assigned
        // number.
        Uri uri = app.getContentResolver().insert(AnnotationDbContentDescriptor.getURI(7, false),
                annotation(1, "Chapter 7", new byte[] { 7 }, null));

        assertEquals("7", uri.getLastPathSegment());
        // Querying the returned URI reads that single row back.
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals("Chapter 7", cursor.getString(cursor.getColumnIndex("markuptitle")));
        } finally {
            cursor.close();
        }
    }

    /** The upgrade strips the file prefix from both the start and the end position of a highlight. */
    @Test
    public void upgradeFixesStartAndEndPositions() {
        ReaderApp app = LibraryTestEnv.start();
        Uri bookUri = AnnotationDbContentDescriptor.getURI(
                new File(LibraryTestEnv.readerDir(), "one.epub").getAbsolutePath(), false);
        // Both positions are stored as bytes with a file part before '#', for example
        // c1.xhtml#epubcfi(/6/4!/2).
        app.getContentResolver().insert(bookUri, annotation(2, "a line",
                "c1.xhtml#epubcfi(/6/4!/2)".getBytes(), "c1.xhtml#epubcfi(/6/4!/8)".getBytes()));
        // Built but not set up, which is enough for fixPositionFormat here.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).get();

        // After the call, everything up to and including '#' is gone from both columns:
        // c1.xhtml#epubcfi(/6/4!/8) becomes epubcfi(/6/4!/8).
        AnnotationDbOperation.getInstance().fixPositionFormat(upgrade, new ProgressDialog(upgrade), "%d");

        Cursor cursor = app.getContentResolver().query(bookUri, null, null, null, null);
        try {
            assertTrue(cursor.moveToFirst());
            assertArrayEquals("epubcfi(/6/4!/2)".getBytes(), cursor.getBlob(cursor.getColumnIndex("begin_pos")));
            assertArrayEquals("epubcfi(/6/4!/8)".getBytes(), cursor.getBlob(cursor.getColumnIndex("end_pos")));
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds one annotation row. end may be null, as for a bookmark, and created takes the current
     * time.
     */
    private static ContentValues annotation(int type, String title, byte[] begin, byte[] end) {
        ContentValues values = new ContentValues();
        values.put("anno_type", type);
        values.put("markuptitle", title);
        values.put("begin_pos", begin);
        values.put("end_pos", end);
        values.put("created", System.currentTimeMillis());
        return values;
    }
}
