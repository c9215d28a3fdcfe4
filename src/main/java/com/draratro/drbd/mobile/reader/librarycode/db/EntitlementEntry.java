/*
 * Pairs a book with a success flag that starts false and changes only through setSuccess.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

public class EntitlementEntry
{

    private Book book = null;

    private boolean success = false;

    public EntitlementEntry(Book book)
    {
        this.book = book;
    }

    public Book getBook()
    {
        return book;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

}
