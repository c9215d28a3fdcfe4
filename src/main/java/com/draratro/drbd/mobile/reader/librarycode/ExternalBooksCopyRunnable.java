/*
 * Runs on the thread started by SDScanTask.startExternalBooksCopy. It loads from the database the
 * books outside the reader folder. Only when some exist and an activity is available does it post
 * ExternalBooksDialogRunnable to that activity's UI thread.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;

final class ExternalBooksCopyRunnable implements Runnable {
   
    private final SDScanTask owner;
    
    ExternalBooksCopyRunnable(final SDScanTask task) {
    	this.owner = task;    
    }
    
    @Override
    public final void run() {
        LogAdapter.verbose(SDScanTask.TAG, "runExternalBooksCopyTask()");
        ArrayList books = BookDbOperation.getInstance().getNonReaderFolderBooks();
        // With an empty list or no activity, nothing is shown and the books are left where they
        // are.
        if (!books.isEmpty()) {
            SherlockFragmentActivity activity = SessionManager.getInstance()
                    .getActivity();
            if (activity != null) {
                activity.runOnUiThread(new ExternalBooksDialogRunnable(this,activity,books));
            }
        }
    }
}
