/*
 * Wraps a Book as a task payload; ExternalTaskHandler reads its book field directly.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

public final class BookPayload {
    Book book;

    public final void setBook(final Book book) {
        this.book = book;
    }
}
