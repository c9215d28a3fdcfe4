/*
 * Checks that BookDbOperation's update and delete act on a single row. Two books are added, one is
 * reread by path to get its primary key, and it is then edited and removed while the other keeps
 * its title and remains the only book.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class BookDbOperationTest {

    /** Editing or deleting one book of the library leaves the others as they were. */
    @Test
    public void updateAndDeleteTouchOnlyTheirBook() {
        LibraryTestEnv.start();
        BookDbOperation books = BookDbOperation.getInstance();
        Book one = new Book("Reader/one.epub");
        one.setTitle("One");
        Book two = new Book("Reader/two.epub");
        two.setTitle("Two");
        assertTrue(books.addBook(one, false));
        assertTrue(books.addBook(two, false));
        // Reread so the Book carries its stored primary key, which update, delete and
        // getBookByPrimaryKey then rely on.
        one = books.getBookByPath("Reader/one.epub");

        one.setTitle("One, revised");
        assertTrue(books.update(one, false));
        // getBookByPrimaryKey takes the key as a string, hence the concatenation with "".
        assertEquals("One, revised", books.getBookByPrimaryKey("" + one.getPrimaryKey()).getTitle());
        assertEquals("Two", books.getBookByPath("Reader/two.epub").getTitle());

        assertTrue(books.delete(one, false));
        assertNull(books.getBookByPath("Reader/one.epub"));
        assertEquals(1, books.getAll().size());
    }
}
