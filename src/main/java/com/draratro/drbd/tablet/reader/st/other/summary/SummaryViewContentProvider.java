/*
 * Content provider that serves four book lists as cursors, chosen by the path after its authority:
 * bookhistory, bookrecently, bookbookmark and bookhighlight. query maps the URI through a static
 * UriMatcher to codes 0 to 3. The first two codes read SummaryViewDbOperation.getBookList, and the
 * other two feed AnnotationDbOperation results into BookDbOperation. onCreate registers a
 * SummaryObserver with DbListener under key 1, and each update it receives triggers a change
 * notification on all four URIs. shutdown unregisters that observer with the same key. insert,
 * update and delete only call the base class.
 */
package com.draratro.drbd.tablet.reader.st.other.summary;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.common.SonyBaseContentProvider;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.SummaryViewDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SummaryViewContentProvider extends SonyBaseContentProvider {
    /**
     * The four URI constants share the authority registered in the static block, so their paths
     * match codes 2, 3, 0 and 1 respectively.
     */
    public static final Uri bookmarkUri = Uri.parse("content://com.draratro.drbd.tablet.reader.st.other.summary/bookbookmark");
    public static final Uri highlightUri = Uri.parse("content://com.draratro.drbd.tablet.reader.st.other.summary/bookhighlight");
    public static final Uri historyUri = Uri.parse("content://com.draratro.drbd.tablet.reader.st.other.summary/bookhistory");
    public static final Uri recentlyUri = Uri.parse("content://com.draratro.drbd.tablet.reader.st.other.summary/bookrecently");
    public static final String tableNames[] = {"bookhistory", "bookrecently", "bookbookmark", "bookhighlight"};
    /**
     * Built with -1, UriMatcher's NO_MATCH value, so unknown URIs match no case in query.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * Set in onCreate and later used by the observer to reach the ContentResolver, so the observer
     * depends on onCreate having run.
     */
    Context context;
    public SummaryObserver observer;

    /**
     * Bridges DbListener's java.util.Observable callbacks to ContentResolver change notifications
     * for every URI this provider serves.
     */
    public class SummaryObserver implements Observer {
        final SummaryViewContentProvider provider;

        public SummaryObserver(SummaryViewContentProvider aProvider) {
            provider = aProvider;
        }

        /**
         * The observable and data are ignored, so every update notifies all four URIs, whichever
         * table changed.
         */
        public void update(Observable observable, Object data) {
            provider.context.getContentResolver().notifyChange(historyUri, null);
            provider.context.getContentResolver().notifyChange(recentlyUri, null);
            provider.context.getContentResolver().notifyChange(bookmarkUri, null);
            provider.context.getContentResolver().notifyChange(highlightUri, null);
        }
    }

    static {
        // Registration order fixes the codes: bookhistory 0, bookrecently 1, bookbookmark 2,
        // bookhighlight 3. The switch in query relies on these values.
        uriMatcher.addURI("com.draratro.drbd.tablet.reader.st.other.summary", "bookhistory", 0);
        uriMatcher.addURI("com.draratro.drbd.tablet.reader.st.other.summary", "bookrecently", 1);
        uriMatcher.addURI("com.draratro.drbd.tablet.reader.st.other.summary", "bookbookmark", 2);
        uriMatcher.addURI("com.draratro.drbd.tablet.reader.st.other.summary", "bookhighlight", 3);
    }

    /**
     * The same integer goes to both the annotation lookup and the book lookup. query passes 1 for
     * bookbookmark and 2 for bookhighlight.
     */
    private static Cursor queryAnnotationBooks(int sortBy) {
        ArrayList<Integer> bookIds = new ArrayList();
        ArrayList<ArrayList<Object>> list = AnnotationDbOperation.getInstance().getSummaryAnnotation(sortBy);
        return BookDbOperation.getInstance().getSummaryViewBooksForRecentMarkup(list, sortBy);
    }

    /**
     * Forwards to the base class but reports zero rows affected whatever the base did.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        super.delete(uri, selection, selectionArgs);
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    /**
     * Forwards to the base class and returns null instead of a new row URI.
     */
    public Uri insert(Uri uri, ContentValues values) {
        super.insert(uri, values);
        return null;
    }

    /**
     * Initialises the context before creating the observer, because the observer reads
     * provider.context when notified.
     */
    public boolean onCreate() {
        context = getContext();
        LogAdapter.verbose("SummaryViewContentProvider", "onCreate()");
        observer = new SummaryObserver(this);
        DbListener.getInstance().registerObserver(observer, 1);
        return false;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super.query(uri, projection, selection, selectionArgs, sortOrder);
        Cursor c = null;
        LogAdapter.verbose("SummaryViewContentProvider", "Cursor query");
        switch (uriMatcher.match(uri)) {
            case 0:
                LogAdapter.verbose("SummaryViewContentProvider", "Cursor TABLE_ID_BOOK_HISTORY");
                c = SummaryViewDbOperation.getBookList(1);
                LogAdapter.verbose("SummaryViewContentProvider", "query uri = " + uri);
                break;
            case 1:
                LogAdapter.verbose("SummaryViewContentProvider", "Cursor TABLE_ID_BOOK_RECENTLY");
                c = SummaryViewDbOperation.getBookList(2);
                LogAdapter.verbose("SummaryViewContentProvider", "query uri = " + uri);
                break;
            case 2:
                LogAdapter.verbose("SummaryViewContentProvider", "Cursor TABLE_ID_BOOK_BOOKMARK");
                c = queryAnnotationBooks(1);
                LogAdapter.verbose("SummaryViewContentProvider", "query uri = " + uri);
                break;
            case 3:
                LogAdapter.verbose("SummaryViewContentProvider", "Cursor TABLE_ID_BOOK_HIGHLIGHT");
                c = queryAnnotationBooks(2);
                LogAdapter.verbose("SummaryViewContentProvider", "query uri = " + uri);
                break;
        }
        if (c != null) {
            LogAdapter.verbose("SummaryViewContentProvider", " after   return from getBookList c.size = " + c.getCount());
            // For a non-empty cursor, moveToFirst leaves the cursor on its first row when it is
            // handed back.
            if (c.getCount() > 0) {
                c.moveToFirst();
                // Reads the first row's columns only for debug output. A missing column or a null
                // blob throws a RuntimeException, which is caught here so the cursor is still
                // returned.
                try {
                    LogAdapter.debug("SummaryViewContentProvider", "now before send corsor to HomeSummary , the cursor data is below:");
                    LogAdapter.debug("SummaryViewContentProvider", "THUMBNAIL_L_TYPE  = " + c.getString(c.getColumnIndex("thumb_l_type")));
                    LogAdapter.debug("SummaryViewContentProvider", "TITLE = " + c.getString(c.getColumnIndex("title")));
                    LogAdapter.debug("SummaryViewContentProvider", "DESCRIPTION = " + c.getString(c.getColumnIndex("description")));
                    LogAdapter.debug("SummaryViewContentProvider", "INTENT = " + c.getString(c.getColumnIndex("intent")));
                    LogAdapter.debug("SummaryViewContentProvider", "THUMBNAIL_L_DATA length  = " + c.getBlob(c.getColumnIndex("thumb_l_data")).length);
                    LogAdapter.debug("SummaryViewContentProvider", "THUMBNAIL_S_TYPE = " + c.getString(c.getColumnIndex("thumb_s_type")));
                    LogAdapter.debug("SummaryViewContentProvider", "THUMBNAIL_S_DATA  ength = " + c.getBlob(c.getColumnIndex("thumb_s_data")).length);
                } catch (RuntimeException e) {
                    LogAdapter.debug("SummaryViewContentProvider", "cursor data not available for logging");
                }
            }
        }
        return c;
    }

    /**
     * Undoes the registration made in onCreate, using the same observer instance and key 1.
     */
    public void shutdown() {
        DbListener.getInstance().unRegisterObserver(this.observer, 1);
    }

    /**
     * Forwards to the base class but reports zero rows updated.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        super.update(uri, values, selection, selectionArgs);
        return 0;
    }
}
