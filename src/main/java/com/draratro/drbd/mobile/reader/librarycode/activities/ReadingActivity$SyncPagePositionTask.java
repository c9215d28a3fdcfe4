/*
 * Sends the open book's reading position to the position sync handler from an AsyncTask background
 * thread. syncPagePosition returns early when no book is open or its sync id is null or empty.
 * Otherwise it clears the book's network position and saves the book through BookDbOperation. It
 * then builds a ReadPosition request with page index 0, hands it as an ExternalTask to a new
 * ReadingPositionSync, and reports completion to the activity's sync listener.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ReadPosition;
import com.draratro.drbd.mobile.reader.librarycode.callback.ReadingPositionSync;
import com.draratro.drbd.mobile.reader.librarycode.callback.SyncResultListener;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.support.LogAdapter;

class ReadingActivity$SyncPagePositionTask extends AsyncTask {
    final ReadingActivity activity;

    private ReadingActivity$SyncPagePositionTask(ReadingActivity activity) {
        this.activity = activity;
    }

    ReadingActivity$SyncPagePositionTask(ReadingActivity activity, byte ignored) {
        this(activity);
    }

    private Void syncPagePosition() {
        try {
            LogAdapter.verbose(ReadingActivity.TAG, "SyncPage - begin");
            if (activity.retainedState.book != null) {
                String syncBookId = activity.retainedState.book.getSyncBookId();
                LogAdapter.verbose(ReadingActivity.TAG, "SyncPage - syncBookId: " + syncBookId);
                
                if(TextUtils.isEmpty(syncBookId)){
                    LogAdapter.verbose(ReadingActivity.TAG, "SyncPage - aborting, no syncBookId");
                    return null;
                }
                SyncResultListener listener = activity.getCloudSyncErrorHandler();
                ReadPosition payload = new ReadPosition();
                
                    // The network position is cleared and written to the database before the
                    // request is built, so the stored book stays cleared even if a later step
                    // throws.
                    activity.retainedState.book.setNetwork_pos(null);
                    BookDbOperation bookDb = BookDbOperation.getInstance();
                    bookDb.update(activity.retainedState.book, false);

                    payload.setBook(activity.retainedState.book);
                    // The index is always 0; the request also carries the whole book object and
                    // the listener.
                    payload.setPageIndex(0);
                    payload.setListener(listener);

                    // synchronize this change
                    ExternalTask task = new ExternalTask(8);
                    task.setPayload(payload);
                    // The handler object is not kept; the listener is told the sync finished on
                    // this background thread right after the handler is constructed.
                    new ReadingPositionSync(task);
                    listener.onSyncFinished();
                    LogAdapter.verbose(ReadingActivity.TAG, "SyncPage - end");
            }
        }
        catch (RuntimeException e) {
            // Runtime failures are only logged, and the result stays null.
            LogAdapter.verbose(ReadingActivity.TAG, "exception: " + e.toString());
        }
        return null;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        // Always null, since syncPagePosition returns null on every path.
        return syncPagePosition();
    }

    @Override
    public void onCancelled() {
    }

}
