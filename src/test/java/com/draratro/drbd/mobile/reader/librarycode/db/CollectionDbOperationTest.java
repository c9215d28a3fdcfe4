/*
 * Exercises CollectionDbOperation against a started library. A book added through BookDbOperation
 * is put into a new collection and taken out again, and an unknown collection is looked up.
 * Membership is checked both by isBookInCollection and by getCollectionSize.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.util.LibraryTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApp.class)
public class CollectionDbOperationTest {

    @Test
    public void bookAddedToNewCollectionAndRemovedAgain() {
        LibraryTestEnv.start();
        Book book = new Book("Reader/novels/one.epub");
        book.setTitle("One");
        assertTrue(BookDbOperation.getInstance().addBook(book, false));
        CollectionDbOperation collections = CollectionDbOperation.getInstance();

        assertTrue(collections.createCollection("Holiday", false, null));
        // The same Book instance that was added is passed here, without rereading it by path.
        assertTrue(collections.addBookToCollection(book, "Holiday", false));
        assertTrue(collections.isBookInCollection("Holiday", book));
        assertEquals(1, collections.getCollectionSize("Holiday"));

        assertTrue(collections.removeBookFromCollection(book, "Holiday", false));
        assertFalse(collections.isBookInCollection("Holiday", book));
        assertEquals(0, collections.getCollectionSize("Holiday"));
        // Removing the last book leaves the collection in place; only its contents are emptied.
        assertTrue(collections.isCollectionExists("Holiday"));
    }

    @Test
    public void collectionThatDoesNotExistHasNoBooks() {
        LibraryTestEnv.start();
        // An unknown collection name counts as zero books and does not fail.
        assertEquals(0, CollectionDbOperation.getInstance().getCollectionSize("Nowhere"));
    }
}
