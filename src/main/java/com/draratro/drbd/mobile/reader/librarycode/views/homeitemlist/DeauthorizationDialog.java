/*
 * Shows a modal progress dialog, then queues an ExternalTask whose DownloadConfig payload carries
 * a Handler bound to the calling thread. When the result comes back through
 * onDeAuthorizationResult, the dialog is dismissed, a failure is reported in an alert, and the
 * callback is told. The two methods share progressDialog, so runDeauthorization is expected to
 * come first.
 */
package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.mobile.reader.librarycode.DeauthorizationType;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.DownloadConfig;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.DeauthorizationCallback;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Deauthorizes the device at the store while a progress dialog shows. The task's outcome comes
 * back through onDeAuthorizationResult on the thread that ran runDeauthorization; a failure is
 * shown to the user, and the callback learns the outcome either way.
 */
public class DeauthorizationDialog {
    private static final String TAG = DeauthorizationDialog.class.getSimpleName();

    private final SherlockFragmentActivity activity;
    private final DeauthorizationCallback callback;
    /**
     * Set by runDeauthorization and cleared by onDeAuthorizationResult; null means no progress
     * dialog is open.
     */
    private ProgressDialog progressDialog = null;

    public DeauthorizationDialog(SherlockFragmentActivity activity, DeauthorizationCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Must run on a thread with a Looper (the UI thread): the task posts its result to a Handler
     * of this thread.
     */
    public void runDeauthorization(DeauthorizationType type) {
        LogAdapter.verbose(TAG, "runDeauthorization: " + type);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(StringIds.deactivation_progress));
        progressDialog.setIndeterminate(true);
        // The user cannot dismiss the dialog with back or an outside touch, so only
        // onDeAuthorizationResult closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        DownloadConfig dlConfig = new DownloadConfig();
        // The no-argument Handler binds to the current thread's Looper; the task uses it to
        // deliver the outcome back to this thread.
        dlConfig.setHandler(new Handler());
        ExternalTask task = new ExternalTask(5);
        task.setPayload(dlConfig);
        ExternalTaskScheduler.getInstance().addTask(task);
    }

    /**
     * removeLocalData is true when the store deauthorized the device and the local data was
     * cleared; errorCode is then -1, otherwise the store's error.
     */
    public void onDeAuthorizationResult(boolean removeLocalData, int errorCode) {
        LogAdapter.verbose(TAG, "onDeAuthorizationResult: removeLocalData: " + removeLocalData + ", errorCode: " + errorCode);
        // The null check lets a result that arrives without a prior run, or a second result, pass
        // without touching a dialog.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
        // No alert is shown while the activity is finishing. A failure with errorCode 403 shows
        // the failure text followed by " (403)".
        if (!removeLocalData && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.error_title)
                    .setMessage(activity.getString(StringIds.deauthorizationFailed) + " (" + errorCode + ")")
                    .setPositiveButton(StringIds.ok, null)
                    .show();
        }
        // The callback is optional and is told the outcome after the dialog work is done, for
        // success and failure alike.
        if (callback != null) {
            callback.onResult(removeLocalData);
        }
    }
}
