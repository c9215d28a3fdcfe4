/*
 * Routes book-table requests from a content URI to the shared BookDbOperation instance.
 * BooksDbContentDescriptor.uriMatcher classifies each URI, and only matched codes reach the
 * database; every other code falls through to a neutral result. Insert, query and update each
 * re-run the match, so the provider keeps no state of its own between calls.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class BooksDbContentProvider extends ContentProvider {

    /**
     * Deleting is not supported here: it never touches the database and always reports zero rows.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    /**
     * Always returns null, even after a successful insert, so callers cannot learn the new row's
     * URI from this method.
     */
    public Uri insert(Uri uri, ContentValues values) {
        int nMatch = BooksDbContentDescriptor.uriMatcher.match(uri);
        switch (nMatch) {
        case 0: // books table
            LogAdapter.verbose("BooksDbContentProvider", "insert TABLE_ID_BOOKS");
            BookDbOperation.getInstance().insertBook(values);
            break;
        // Code 1 does not write through BookDbOperation directly but hands the values to
        // BookUtils.addBookAfterDownload.
        case 1: // insert after download
            LogAdapter.verbose("BooksDbContentProvider", "insert TABLE_ID_BOOKSINSERTAFTERDOWNLOAD");
            BookUtils.addBookAfterDownload(values);
            break;
        default:
            break;
        }
        return null;
    }
    
    public boolean onCreate() {
        LogAdapter.verbose("BooksDbContentProvider", "onCreate()");
        return true;
    }

    /**
     * Only code 0 is served; any other URI yields a null cursor rather than an empty one.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LogAdapter.verbose("BooksDbContentProvider", "Cursor query");
        Cursor cursor = null;
        int nMatch = BooksDbContentDescriptor.uriMatcher.match(uri);
        switch (nMatch) {
        case 0: // books table
            LogAdapter.verbose("BooksDbContentProvider", "Cursor TABLE_ID_BOOKS");
            // Group-by and having are passed as null, so callers can only filter and sort.
            cursor = BookDbOperation.getInstance().queryBooks(projection, selection, selectionArgs, null, null, sortOrder);
            break;
        default:
            break;
        }
        return cursor;
    }

    public void shutdown() {
    }

    /**
     * Returns the row count from updateBook for code 0 and zero for anything else, including
     * unmatched URIs.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int nUpdate = 0;
        int nMatch = BooksDbContentDescriptor.uriMatcher.match(uri);
        switch (nMatch) {
        case 0: // books table
            LogAdapter.verbose("BooksDbContentProvider", "update TABLE_ID_BOOKS: " + values.valueSet());
            nUpdate = BookDbOperation.getInstance().updateBook(values, selection, selectionArgs);
            break;
        default:
            break;
        }
        return nUpdate;
    }
}
