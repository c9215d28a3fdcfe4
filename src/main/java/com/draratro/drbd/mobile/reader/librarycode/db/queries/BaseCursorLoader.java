package com.draratro.drbd.mobile.reader.librarycode.db.queries;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Owns the last delivered cursor: it closes a cursor that a newer one replaces, and one that
 * arrives after reset.
 */
public abstract class BaseCursorLoader extends AsyncTaskLoader {

    private Cursor cursor;

    public BaseCursorLoader(Context context) {
        super(context);
    }

    /**
     * Runs on the UI thread
     */
    public void deliverResult(Cursor data) {
        // After reset nobody will take ownership of this cursor, so it is closed here and not
        // kept.
        if (isReset()) {
            // An async query came in while the loader is stopped. We
            // don't need the result.
            if (data != null) {
                LogAdapter.debug("BaseCursorLoader", "Closing cursor for reset(): " + data.toString());
                data.close();
            }
            return;
        }
        // The new cursor is kept even while stopped, so onStartLoading can deliver it later. The
        // old one is closed only after clients have the new one, so they never hold a closed
        // cursor.
        Cursor oldCursor = cursor;
        cursor = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // onStartLoading redelivers the same cursor, so the identity check keeps it from being
        // closed.
        if ((oldCursor != null) && (oldCursor != data) && (!oldCursor.isClosed())) {
            LogAdapter.debug("BaseCursorLoader", "Closing old cursor as it is not needed any more: " + oldCursor.toString());
            oldCursor.close();
        }
    }

    /**
     * The untyped callback from AsyncTaskLoader goes to the Cursor overload so these ownership
     * rules always apply.
     */
    @Override
    public void deliverResult(Object data) {
        deliverResult((Cursor) data);
    }

    /* Runs on a worker thread */
    @Override
    public abstract Cursor loadInBackground();

    /**
     * Starts an asynchronous load of the cursor data. If a previous load
     * has been completed the result is delivered immediately. Must be called
     * from the UI thread
     */
    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when content changed while stopped or nothing is cached yet. Otherwise the
        // cached delivery above is enough.
        if (takeContentChanged() || cursor == null) {
            LogAdapter.debug("BaseCursorLoader", "forceLoad()");
            forceLoad();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
        cursor = null;
    }
}
