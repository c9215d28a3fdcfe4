/*
 * Checks a scan of the reader folder: two valid EPUBs, one of them in a subfolder, are added, and
 * an empty file with a book extension is not. Creating SDScanUtil starts the scan. The test waits
 * for the subfolder book and then checks the others.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class SDScanUtilTest {

    /** Books anywhere below the Reader folder are added; a file that can't be read as a book is not. */
    @Test
    public void scanAddsReaderFolderBooksAndRefusesUnreadableFile() throws Exception {
        ReaderApp app = LibraryTestEnv.start();
        File reader = LibraryTestEnv.readerDir();
        File sub = new File(reader, "novels");
        sub.mkdirs();
        LibraryTestEnv.writeEpub(reader, "first.epub", "First Book");
        LibraryTestEnv.writeEpub(sub, "second.epub", "Second Book");
        // An interrupted copy: the file is there but holds nothing to read.
        new FileOutputStream(new File(reader, "broken.epub")).close();

        // The instance is not kept; the scan runs from the constructor and its results are read
        // back from the database.
        new SDScanUtil(app, reader.getAbsolutePath());

        final BookDbOperation books = BookDbOperation.getInstance();
        // The book in the subfolder shows the scan went below the top level; the top-level book is
        // then checked without waiting.
        assertTrue(LibraryTestEnv.await(() -> books.getBookByPath(FileUtil.convertPathToReaderRelative(
                new File(sub, "second.epub").getAbsolutePath())) != null));
        assertNotNull(books.getBookByPath(FileUtil.convertPathToReaderRelative(
                new File(reader, "first.epub").getAbsolutePath())));
        assertNull(books.getBookByPath(FileUtil.convertPathToReaderRelative(
                new File(reader, "broken.epub").getAbsolutePath())));
        // Exactly two rows, the two EPUBs, which also confirms the empty file left no row.
        assertEquals(2, books.getAll().size());
    }
}
