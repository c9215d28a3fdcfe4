/*
 * Runs one scan as an AsyncTask. doInBackground checks the book database and, if the task is not
 * cancelled and storage is mounted, scans the reader folder. onPostExecute then either queues an
 * entitlement fetch and defers the external books step until that finishes, or starts the step at
 * once. Thumbnail provider checkpoints mark the start and the cancelled or completed end.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.os.AsyncTask;
import android.os.Environment;

import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.SDScanUtil;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

/**
 * Background task that checks the book database and scans external storage
 * for book files.
 */
public class SDScanTask extends AsyncTask<Object, Object, Object> {

    /**
     * Debug tag
     * */
    static final String TAG = SDScanTask.class.getSimpleName();

    /**
     * Flag indicating entitlement should be fetched
     */
    private boolean entitlementsRequested = false;

    /**
     * The flag is read and consumed once, in onPostExecute.
     */
    public SDScanTask(boolean entitlementsRequested) {
        this.entitlementsRequested = entitlementsRequested;
    }
    
    /**
     * Starts a thread that offers to copy or delete the books found outside
     * the reader folder
     */
    final void startExternalBooksCopy() {
        new Thread(new ExternalBooksCopyRunnable(this)).start();
    }
    
    @Override
    protected Object doInBackground(Object... params) {
        // Mark the start of the scan on the thumbnail provider
        ReaderApp.getInstance().getThumbnailProvider()
                .setSDScanStartedCheckpoint();

        // Times the sanity check for the log; for example, a start of 1000 ms and an end of 2500
        // ms give (2500 - 1000) / 1000.0 = 1.5 seconds.
        long start = System.currentTimeMillis();
        BookDbOperation.getInstance().performSanityCheck();
        long end = System.currentTimeMillis();
        double duration = (end - start) / 1000.0;
        LogAdapter.debug(TAG,
                "SDScan scan doInBackground DOING SANITY CHECK on master DB finished took "
                        + duration + " seconds");

        // A task cancelled by runSDScan or cancelOnAppDestroy during the sanity check skips the
        // file scan.
        if (!this.isCancelled()) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final String readerPath = StorageUtils.getReaderDir();
                // The instance is not kept, so the scan work happens inside the SDScanUtil
                // constructor.
                new SDScanUtil(SessionManager.getAppContext(), readerPath);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
    }

    @Override
    protected void onPostExecute(Object result) {
        LogAdapter.debug(TAG, "SDScan onPostExecute");

        System.gc();

        // Runs on the UI thread. With entitlements requested, the flag is cleared, full
        // entitlement updates are forced and the sync time is reset before a type 7 task is
        // queued. The registered listener then starts the external books step when entitlement
        // processing finishes.
        if (entitlementsRequested) {
            entitlementsRequested = false;
            LogAdapter.verbose(TAG, "runSDScanAndFetchEntitlements ENT req!");
            // force DRBD to fetch all the entitlements from server
            SessionManager.setEntitlementFullUpdates(true);
            // clear the entitlement sync time
            SessionManager.setEntitlementSyncTime("");

            ExternalTask task = new ExternalTask(7);
            ExternalTaskScheduler.getInstance().addTask(task);
            EntitlementManager.addListener(new EntitlementsCompleteListener(this));
        } else {
            startExternalBooksCopy();
        }

        // This point is reached only when the AsyncTask was not cancelled. A cancel seen here
        // therefore comes from cancelSDScan, which sets cancelRequested without cancelling the
        // task.
        if (SDScanManager.getInstance().isScanCancelled()) {
            LogAdapter.verbose(TAG, "scan cancelled");
            ReaderApp.getInstance().getThumbnailProvider()
                    .setSDScanCanceledCheckpoint();
        } else {
            LogAdapter.verbose(TAG, "scan completed");
            ReaderApp.getInstance().getThumbnailProvider()
                    .setSDScanCompletedCheckpoint();
        }
    }

}
