/*
 * Base content provider whose insert, query, update and delete first make sure the app singleton
 * is initialized for this process, then return empty results: null or 0.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;

abstract public class SonyBaseContentProvider extends ContentProvider
{
    /**
     * Does nothing when there is no app instance. Otherwise, initForProcess runs only while
     * isInitialized reports false.
     */
    private static void ensureReaderApp()
    {
        ReaderApp app = ReaderApp.getInstance();
        if (app != null)
        {
            if (!app.isInitialized())
            {
                app.initForProcess();
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        ensureReaderApp();
        // Reports that no rows were deleted. Subclasses override this to do real work.
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        ensureReaderApp();
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder)
    {
        ensureReaderApp();
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        ensureReaderApp();
        return 0;
    }

}
