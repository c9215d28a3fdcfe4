/*
 * Sends every markup item of the open book, then one book-level request, to the bookmark sync
 * handler from an AsyncTask background thread. doInBackground calls syncMarkup, which does nothing
 * when no book is open and stops early when the book has no sync id. Otherwise it marks the book
 * unsynced in the annotation database. It then builds one MarkupRequest per non-null annotation
 * plus a final request without an annotation, wraps each in an ExternalTask and hands it to a new
 * BookmarkSyncHandler. Last, it tells the activity's sync listener it has finished.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.callback.BookmarkSyncHandler;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.MarkupRequest;
import com.draratro.drbd.mobile.reader.librarycode.callback.SyncResultListener;
import com.draratro.drbd.mobile.reader.librarycode.db.Annotation;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;

// Perform the synchronization of the annotation (i.e. markup)
class ReadingActivity$SyncMarkupTask extends AsyncTask {
    final ReadingActivity activity;

    private ReadingActivity$SyncMarkupTask(ReadingActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is never read; this constructor only makes the private one reachable
     * within the package.
     */
    ReadingActivity$SyncMarkupTask(ReadingActivity activity, byte ignored) {
        this(activity);
    }

    private Void syncMarkup() {
        try {
            LogAdapter.verbose(ReadingActivity.TAG, "SyncMarkup - begin");
            if (activity.retainedState.book != null) {
                String syncBookId = activity.retainedState.book.getSyncBookId();
                LogAdapter.verbose(ReadingActivity.TAG, "SyncMarkup - syncBookId: " + syncBookId);
                // A null or empty id both count as missing, and the task ends before the database
                // is touched.
                if(TextUtils.isEmpty(syncBookId)){
                    LogAdapter.verbose(ReadingActivity.TAG, "SyncMarkup - aborting, no syncBookId");
                    return null;
                }
                SyncResultListener listener = activity.getCloudSyncErrorHandler();
                
                AnnotationDbOperation annotDb = AnnotationDbOperation.getInstance();
                    // The book is marked unsynced before any request is built, so this happens
                    // even when the book has no annotations.
                    annotDb.markBookAsUnsynced(activity.retainedState.book);

                    // sync all bookmarks/highlights/etc...
                    
                    ArrayList<Annotation> allMarkup = activity.retainedState.book.getAllMarkupVector(true);
                    if(allMarkup != null){
                        for (Annotation annotation : allMarkup) {
                            // Null entries are skipped; for example, a list of three items with
                            // one null yields two requests.
                            if(annotation != null){
                                MarkupRequest payload = new MarkupRequest();
                                payload.setBook(activity.retainedState.book);
                                payload.setType(1);
                                payload.setAnnotation(annotation);
                                payload.setListener(listener);
                               
                                    // synchronize this change
                                    ExternalTask task = new ExternalTask(2);
                                    task.setPayload(payload);
                                    // The handler object is not stored; any work it does for the
                                    // task starts from its constructor.
                                    new BookmarkSyncHandler(task);
                                
                            }
                        }

                    }
                // This final request carries the book and the listener but no annotation, and it
                // is sent even when the markup list is null or empty.
                MarkupRequest payload = new MarkupRequest();
                payload.setBook(activity.retainedState.book);
                payload.setType(0);
                payload.setListener(listener);
                
                    // synchronize this change
                    ExternalTask task = new ExternalTask(2);
                    task.setPayload(payload);
                    new BookmarkSyncHandler(task);
                
                // Called on the background thread once each request has been passed to its
                // handler.
                listener.onSyncFinished();
            }
        }
        catch (RuntimeException e) {
            // Any runtime failure, including one from the listener, is only logged, and the task
            // still ends with a null result.
            LogAdapter.verbose("ReadingActivity BackgroundTask: ", "exception: " + e.toString());
        }
        return null;
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        // Always null, since syncMarkup returns null on every path.
        return syncMarkup();
    }

    @Override
    public void onCancelled() {
    }
}
