/*
 * Checks that the reader folder watcher adds a book to the database when told a file finished
 * writing, and removes it when told the file was deleted. Events are delivered by calling onEvent
 * directly, with the file name relative to the reader folder.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.FileObserver;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class ReaderFolderWatcherTest {

    /**
     * The kernel's file events don't reach the JVM here, so the event the watcher gets for a
     * copied-in file, and then for its deletion, is handed to it directly.
     */
    @Test
    public void bookCopiedIntoReaderFolderIsAddedAndRemovedWithItsFile() throws Exception {
        LibraryTestEnv.start();
        File reader = LibraryTestEnv.readerDir();
        // Book lookups use the Reader-relative form, so the absolute path of the written file is
        // converted once and reused for both checks.
        final String path = FileUtil.convertPathToReaderRelative(
                LibraryTestEnv.writeEpub(reader, "new.epub", "New Book").getAbsolutePath());
        final BookDbOperation books = BookDbOperation.getInstance();
        ReaderFolderWatcher watcher = new ReaderFolderWatcher();

        watcher.onEvent(FileObserver.CLOSE_WRITE, "new.epub");
        // Adding is awaited while the looper runs, but the removal below is asserted right after
        // onEvent, so deletion must be finished when the call returns.
        assertTrue(LibraryTestEnv.await(() -> books.getBookByPath(path) != null));

        // The file is gone before the DELETE event arrives, the same order in which a real
        // deletion is reported.
        new File(reader, "new.epub").delete();
        watcher.onEvent(FileObserver.DELETE, "new.epub");
        assertNull(books.getBookByPath(path));
    }
}
