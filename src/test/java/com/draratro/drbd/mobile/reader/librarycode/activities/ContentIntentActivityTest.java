/*
 * Tests how the app takes books that other apps send through ACTION_VIEW. A test-only
 * ContentProvider, registered under the authority other.app.books, serves one EPUB the test
 * writes; the first test sends a VIEW intent for it through AppHost and checks that the running
 * app copies it into the Reader folder and shows the reading screen. The second test asks the
 * package manager which activity each sample VIEW intent resolves to, checking the manifest
 * filters without starting anything.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;
import com.draratro.drbd.start.AppHost;
import com.draratro.drbd.start.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ContentIntentActivityTest {

    /** Another app's provider: it names its one book and its size, and serves it only as a stream. */
    public static class BookProvider extends ContentProvider {
        /**
         * Static so the test can set the file before Robolectric creates the provider instance;
         * query and openFile both read it, so it must be set before the first content URI is used.
         */
        static File book;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // URI, projection and selection are ignored: every query returns one row whose display
            // name, shared.epub, is the name the copy is saved under, and whose size is the file's
            // current length.
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            cursor.addRow(new Object[] { "shared.epub", book.length() });
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only whatever mode is asked, so the app can only read the stream.
            return ParcelFileDescriptor.open(book, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/epub+zip";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A VIEW of another app's content: the book is saved to the Reader folder and opens in the reading screen. */
    @Test
    @Config(qualifiers = AppHost.DEVICE)
    public void sharedContentIsSavedAndOpensInTheReadingScreen() throws Exception {
        // The card root sits under the build's basedir, or the working directory when that
        // property is unset.
        AppHost host = new AppHost(new File(System.getProperty("basedir", "."), "target/content-test/sdcard"));
        // The source goes in the card's parent, outside the card, so the copy checked below cannot
        // be the source file itself.
        BookProvider.book = LibraryTestEnv.writeEpub(host.sdCard().getParentFile(), "sent.epub", "Sent");
        Robolectric.buildContentProvider(BookProvider.class).create("other.app.books");
        host.launch();
        // Passes the first-run screens once so the VIEW intent lands on a started app, not on the
        // first-run flow.
        User.throughFirstRun(host);

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(Uri.parse("content://other.app.books/1"), "application/epub+zip");
        host.send(view);

        // Called again to step through whatever the sent intent brought up and return the activity
        // reached at the end.
        Activity reading = User.throughFirstRun(host);
        assertTrue(AppHost.describe(reading), reading instanceof ReadingActivity);
        // The saved name comes from the provider's display name, not from the URI's last segment
        // or from sent.epub; equal lengths show the whole stream was copied.
        assertEquals(BookProvider.book.length(), new File(host.sdCard(), "Reader/shared.epub").length());
    }

    /**
     * A book that another app opens, under the type that app gives it or none, reaches the router
     * (a file) or this activity (content) by its type or its extension; other files reach neither.
     */
    @Test
    public void viewFiltersTakeEachFormatByTypeOrExtension() {
        String router = RouterActivity.class.getName();
        String content = ContentIntentActivity.class.getName();
        // Each row is the URI, the MIME type (null for none) and the activity expected to take it,
        // or null for none. For example the extensionless saved file reaches the router by its
        // EPUB type, the .mnh file by its extension despite octet-stream, and both content URIs
        // reach ContentIntentActivity.
        String[][] sent = {
            { "file:///sdcard/Download/Vol. 1.comic.cbz", "application/vnd.comicbook+zip", router },
            { "file:///sdcard/Download/notes.zbf", null, router },
            { "file:///sdcard/Download/story.book", "application/x-maker", router },
            { "file:///sdcard/Download/saved", "application/epub+zip", router },
            { "file:///sdcard/Download/a.mnh", "application/octet-stream", router },
            { "content://other.app.books/Download/a.pdf", "application/octet-stream", content },
            { "content://other.app.books/2", "application/x-cbz", content },
            { "file:///sdcard/Download/notes.txt", "text/plain", null },
            { "file:///sdcard/Download/notes.txt", null, null },
        };
        for (String[] s : sent) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(Uri.parse(s[0]), s[1]);
            // resolveActivity returns null when no filter matches, which the two text-file rows
            // expect.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
            // The message names the URI and type so a failing row can be told apart; a null type
            // prints as null.
            assertEquals(s[0] + " " + s[1], s[2], info == null ? null : info.activityInfo.name);
        }
    }
}
