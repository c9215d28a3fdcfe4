/*
 * Provides a static shortcut that returns BookDbOperation's recent-books cursor, passing the int
 * argument through unchanged.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.database.Cursor;

public class SummaryViewDbOperation
{

    public SummaryViewDbOperation()
    {
    }

    public static Cursor getBookList(int i)
    {
        return BookDbOperation.getInstance().getSummaryViewRecentBooks(i);
    }
}
