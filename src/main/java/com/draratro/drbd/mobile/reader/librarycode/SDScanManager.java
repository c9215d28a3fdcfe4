/*
 * Coordinates the single background scan of external storage. runSDScan replaces any existing
 * SDScanTask and raises scanRunning, cancelSDScan asks the current scan to stop through SDScanUtil
 * or the thumbnail provider, and notifyScanFinished clears the flags and posts the completion
 * callback to the handler's thread. Dialog listeners call back into these methods, while
 * ScanAndFetchEntitlementsRunnable and SDScanTask read the shared flags directly. The flags are
 * plain fields read and written by both the UI thread and worker threads.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.android.net.NetworkUtils;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.SDScanUtil;
import com.draratro.drbd.mobile.reader.librarycode.util.SDScanUtil.ScanCompleteListener;
import com.draratro.drbd.reader.android.support.LogAdapter;

public class SDScanManager {

    /**
     * Debug tag
     */
    static final String TAG = SDScanManager.class.getSimpleName();

    /**
     * A static reference to the singleton instance of this class
     */
    private static SDScanManager instance = null;

    // manage scanning and running flags here
    boolean cancelRequested = false;

    /**
     * Holds the task started by the latest runSDScan. It is null before the first scan and after
     * cancelOnAppDestroy, and isScanCancelled and cancelSDScan act only while it is non-null.
     */
    SDScanTask scanTask = null;

    /**
     * True from runSDScanAndFetchEntitlements2 until its worker thread ends;
     * fetchEntitlementsOnHome skips its fetch while this is set.
     */
    boolean entitlementsRunning = false;

    /**
     * Raised by runSDScan and cleared by notifyScanFinished, runSDScan and cancelOnAppDestroy.
     * ScanAndFetchEntitlementsRunnable polls it to learn when a cancelled scan has stopped.
     */
    boolean scanRunning = false;

    ScanCompleteListener scanCompleteListener = null;

    /**
     * Bound to the looper of the thread that called setScanCompleteListener; notifyScanFinished
     * posts through it so afterScan runs on that thread.
     */
    private Handler mainHandler = null;

    // hide constructor here
    private SDScanManager() {
    }

    /** getInstance */
    public static SDScanManager getInstance() {
        if (instance == null) {
            instance = new SDScanManager();
        }
        return instance;
    }

    public void setScanCompleteListener(final ScanCompleteListener listener) {
        scanCompleteListener = listener;
        // A new Handler is made on every call, on the calling thread, which must have a Looper.
        // Passing a null listener still replaces the handler but turns off the finish post.
        mainHandler = new Handler();
    }

    public boolean isScanRunning() {
        return scanRunning;
    }

    /**
     * Reports a cancel request only while a task exists. For example, after cancelSDScan followed
     * by cancelOnAppDestroy, scanTask is null and this returns false even though cancelRequested
     * is still true.
     */
    public boolean isScanCancelled() {
        if (scanTask != null) {
            return cancelRequested;
        } else {
            return false;
        }
    }

    /**
     * Both flags are cleared before posting, so afterScan sees the scan as finished and not
     * cancelled. The post happens only when a listener is set.
     */
    public void notifyScanFinished() {
        scanRunning = false;
        cancelRequested = false;
        if (scanCompleteListener != null) {
            mainHandler.post(new ScanFinishedRunnable(this));
        }

    }

    /**
     * Builds one of two confirm dialogs from the current flag. While a scan runs, the positive
     * button requests its cancellation; otherwise it starts a scan without entitlements. In both
     * cases the negative button only cancels the dialog.
     */
    public void showScanDialog() {

        SherlockFragmentActivity activity = SessionManager.getInstance().getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (scanRunning) {
            builder.setMessage(StringIds.scanInProgressMessage)
                    .setTitle(StringIds.dialogTitle)
                    .setCancelable(true)
                    .setPositiveButton(StringIds.positiveButton, new ConfirmCancelScanListener(this))
                    .setNegativeButton(StringIds.negativeButton,
                            new RunningScanDialogCancelListener(this));
        } else {
            // The message for an idle scanner differs when SessionManager reports store support.
            builder.setMessage(SessionManager.isStoreSupported() ? StringIds.scanStoreMessage
                    : StringIds.scanMessage).setTitle(StringIds.dialogTitle).setCancelable(true)
                    .setPositiveButton(StringIds.positiveButton, new RunScanConfirmListener(this))
                    .setNegativeButton(StringIds.negativeButton, new RunScanDialogCancelListener(this));
        }

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Queues a fetch task of type 7 only when no scan and no entitlement sync is running, no task
     * of that type is already queued and the network is connected. In every other case it does
     * nothing.
     */
    public static void fetchEntitlementsOnHome(Context context) {

        if (SDScanManager.getInstance().scanRunning
                || SDScanManager.getInstance().entitlementsRunning) {
            LogAdapter.verbose(TAG,
                    "skipping entitlement fetch on HomeActivity as runSDScanAndFetchEntitlements() still running!");
        } else {
            if (!ExternalTaskScheduler.getInstance().hasTaskOfType(7)) {
                if (NetworkUtils.isNetworkConnected(context)) {
                    ExternalTask task = new ExternalTask(7);
                    ExternalTaskScheduler.getInstance().addTask(task);
                }                
            }
        }
    }

    /**
     * Requests the running scan to stop
     */
    void cancelSDScan() {
        // Without a task there is nothing to cancel, so the request is dropped and cancelRequested
        // keeps its value.
        if (scanTask != null) {
            try {
                // Set before signalling, so isScanCancelled already reports true when the task's
                // onPostExecute checks it. The AsyncTask itself is not cancelled here, so it still
                // finishes normally.
                cancelRequested = true;

                // The stop goes to whichever stage is active: the file scan is told to stop, or,
                // once files are done, the thumbnail provider gets a cancel checkpoint. If neither
                // stage is active, only the flag is set.
                if (SDScanUtil.isScanningFiles()) {
                    LogAdapter.info(TAG, "cancelSDScan requested: stopping file scan");
                    // we are in the middle of scanning the
                    // SDCard and copying the books, just tell
                    // the SDScanUtil to stop
                    SDScanUtil.setStopScanState(true);
                } else {
                    // if scanning is in the thumbnail provider
                    // is still processing the list of books to
                    // generate thumbnails
                    if (ReaderApp.getInstance().getThumbnailProvider()
                            .isProcessingList()) {
                        LogAdapter
                                .info(TAG,
                                        "cancelSDScan requested: canceling thumbnail service");
                        ReaderApp.getInstance().getThumbnailProvider()
                                .setSDScanCanceledCheckpoint();

                    }
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so a cancel request never throws into the
                // dialog listener or runnable that called it.
                LogAdapter.errorWithException(TAG, "cancelSDScan: Exception", e);
            }
        }
    }

    /**
     * Replaces any existing task. The old one is cancelled with interruption, so its onPostExecute
     * is skipped, and then a new SDScanTask is started carrying the entitlement request.
     */
    void runSDScan(boolean requestEntitlements) {
        LogAdapter.info(TAG, "runSDScan");

        if (scanTask != null) {
            // cancel using mayInterruptIfRunning=true
            try {
                scanTask.cancel(true);
            } catch (Exception e) {
                LogAdapter.errorWithException(TAG, "Swallowing exception", e);
            }
            // reset flag
            scanRunning = false;
            scanTask = null;
        }
        // Raised before execute so that callers polling scanRunning see the scan as active at
        // once.
        scanRunning = true;
        scanTask = new SDScanTask(requestEntitlements);
        scanTask.execute((Object[]) null);

    }

    /**
     * Raises entitlementsRunning before starting the worker so that fetchEntitlementsOnHome skips
     * in the meantime. ScanAndFetchEntitlementsRunnable clears the flag in its finally block, and
     * this method clears it if the thread cannot be started.
     */
    public void runSDScanAndFetchEntitlements2() {        
        //Ensure we cancel running tasks before starting the library sync        
        this.entitlementsRunning = true;
        try {
            new Thread(new ScanAndFetchEntitlementsRunnable(this)).start();
        } catch (Exception e) {
            LogAdapter
            .error(TAG,
                    "runSDScanAndFetchEntitlements(), unable to launch thread, resetting isRunSDScanAndFetchEntitlementsOn");
            this.entitlementsRunning = false;        
        }
        
    }
    
    /**
     * Starts a scan without entitlements only when none is flagged as running, so a running scan
     * is never replaced from here.
     */
    public void startScanIfIdle() {
        if (!scanRunning) {
            runSDScan(false);
        } else {
            LogAdapter.warning(TAG, "SD Scan has been running so skip runSDScan");
        }

    }

    /**
     * Stops file scanning even when no task exists, then cancels and drops any task.
     * cancelRequested is left unchanged and no finish callback is posted.
     */
    public void cancelOnAppDestroy() {
        // Cancel the running tasks
        LogAdapter.verbose(TAG, "onAppDestroy(): Cancel the running background tasks");
        SDScanUtil.setStopScanState(true);
        if (scanTask != null) {
            try {
                scanTask.cancel(true);
            } catch (Exception e) {
                LogAdapter.errorWithException(TAG, "Swallowing exception", e);
            }
            // reset flag
            scanRunning = false;
            scanTask = null;
        }   
    }
}
