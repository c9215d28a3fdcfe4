/*
 * Drives on-demand DRM device activation and deactivation for a host activity. It shows login,
 * confirmation, progress and error dialogs as tagged DialogBuilderFragments, queues activation or
 * deactivation notifiers on the ExternalTaskScheduler, and receives their completion through the
 * listener interfaces it implements. Results go to whichever of the two listener types the chosen
 * constructor set. While the activity's state is saved, show and hide requests are parked in
 * deferredDialogs and replayed by processDeferredDialogs once setContext supplies an activity. An
 * activation failure that raises an error dialog is reported only when that dialog is dismissed or
 * cancelled, tracked by pendingError.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.draratro.drbd.mobile.reader.librarycode.EntitlementManager;
import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.SDScanManager;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment.DialogBuilder;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment.OnCancelFragmentDialog;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment.OnDismissFragmentDialog;
import com.draratro.drbd.reader.android.region.RegionSettings2;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.drm.ActivatorFactory;
import com.draratro.drbd.reader.drm.DeactivationNotifier;
import com.draratro.drbd.reader.java.drm.ActivateDeviceListener;
import com.draratro.drbd.reader.java.drm.ActivationResult;
import com.draratro.drbd.reader.java.drm.DeactivateDeviceListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class OnDemandActivationHandler
        implements OnCancelFragmentDialog,
        OnDismissFragmentDialog,
        ActivateDeviceListener,
        DeactivateDeviceListener {
    static final String logTag = OnDemandActivationHandler.class.getSimpleName();
    /**
     * A Handler made with no arguments is tied to the looper of the thread that runs this object's
     * construction.
     */
    Handler handler = new Handler();            // Passed to the DRM notifiers for their callbacks
    Context context = null;
    SherlockFragmentActivity activity = null;

    /**
     * Each constructor sets exactly one of these two and leaves the other null, so a result
     * reaches one listener type.
     */
    private OnDemandActivationHandler$OnDemandActivationListener listener = null;
    private OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch readingLaunchListener = null;

    /**
     * Context of a reading launch, stored by setActivationProperties and passed back unchanged to
     * the reading-launch listener with each result.
     */
    private Book book = null;
    private String loanKey = null;
    private int origin = 0;

    // Set when an error dialog has been shown; the failure is reported to the
    // listeners once that dialog is dismissed or cancelled.
    private boolean pendingError = false;

    private static final int MAX_ACTIVATIONS = 10;       // Maximum number of device activations

    /**
     * True while the activity's state is saved; showDialog2 and hideDialog then record requests in
     * deferredDialogs instead of committing fragment transactions.
     */
    private boolean saveInstance = false;
    /**
     * Holds DeferredDialog entries; an entry with a null dialog is a hide-only request, which
     * processDeferredDialogs turns into removal of the tagged fragment.
     */
    private Set deferredDialogs = new HashSet();

        public OnDemandActivationHandler(SherlockFragmentActivity activity,
                                         OnDemandActivationHandler$OnDemandActivationListener listener) {

            this.context = activity;
            this.activity = activity;
            this.listener = listener;
        }

        public OnDemandActivationHandler(SherlockFragmentActivity activity,
                                         OnDemandActivationHandler$OnDemandActivationListenerReadingLaunch listener) {

            this.context = activity;
            this.activity = activity;

            this.readingLaunchListener = listener;
        }

    /**
     * Shows a fragment dialog under a tag, replacing any fragment already shown under that tag. A
     * finishing activity makes this a no-op; while saveInstance is set the request is deferred, or
     * dropped if a fragment with that tag already exists.
     */
    private void showDialog2(DialogBuilderFragment dialog, String dialogName) {
        LogAdapter.debug(logTag, "showDialog: " + dialogName);
        if (activity.isFinishing()) {
            LogAdapter.verbose(logTag, "showDialog() returns, activity is finishing");
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (saveInstance) {
            // The activity has been paused and saveInstanceState() has already been called.
            // Defer the dialog unless one with the same tag is already shown.
            if (fm.findFragmentByTag(dialogName) == null) {
                deferredDialogs.add(new DeferredDialog(dialog, dialogName));
                LogAdapter.debug(logTag, "Adding to deferred dialogs for : " + dialogName);
            }
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(dialogName);
        // Make sure that no other instance of the same dialog is displayed
        if (prev != null) {
            // The old instance is removed in its own committed transaction and a fresh one is
            // begun for show, so the new dialog is added after the removal;
            // commitAllowingStateLoss avoids the exception a plain commit throws once state has
            // been saved.
            ft.remove(prev);
            ft.commitAllowingStateLoss();
            ft = fm.beginTransaction();
        }
        LogAdapter.debug(logTag, "Calling dialogBuilder.show() for : " + dialogName);
        dialog.show(ft, dialogName);
    }

    /**
     * Maps a failed result to an error dialog: no internet and clock errors use the plain dialog,
     * auth, activation-limit and system-type errors use the HTML dialog with links. Any other
     * value falls to default, which names the result and code; e.g. result R with code 7 during
     * activation gives the activation_failed text, " R. Error Code (7)".
     */
    private void handleActivationError(ActivationResult ar, int errorCode, boolean duringActivation) {
        switch (ar) {
            case NoInternet:
                showGeneralError(activity.getString(StringIds.error_no_internet));
                break;

            case AuthFailed:
                showContactAdobeError(activity.getString(StringIds.error_auth_failed));
                break;

            case ClockError:
                showGeneralError(activity.getString(StringIds.error_clock));
                break;

            case TooManyActivations:
                showContactAdobeError(activity.getString(StringIds.error_too_many_activations));
                break;

            case SystemError:
            case OtherError:
            case UnknownError:
                showContactAdobeError(activity.getString(StringIds.error_system));
                break;

            default:
                showGeneralError(duringActivation ? context.getString(StringIds.activation_failed) + " " + ar + ". Error Code (" + errorCode + ")" : context.getString(StringIds.deactivation_failed) + " " + ar + ". Error Code (" + errorCode + ")");
                break;
        }
    }

    /**
     * Error dialog whose message is parsed as HTML with clickable links. This handler is passed
     * twice, as it implements both the cancel and dismiss callbacks, so closing the dialog reaches
     * retryPendingActivation; the fixed tag makes a second call replace the first dialog.
     */
    private void showContactAdobeError(final String message) {

        DialogBuilderFragment dialogBuilder = DialogBuilderFragment.newInstance(new DialogBuilder() {
            @Override
            public Dialog createDialog(Context context, Bundle savedInstanceState) {
                TextView testView;
                View textEntryView = LayoutInflater.from(context).inflate(LayoutIds.error_dialog, null);
                testView = (TextView) textEntryView.findViewById(ViewIds.error_message);
                testView.setLinksClickable(true);

                testView.setText(Html.fromHtml(message));
                testView.setMovementMethod(LinkMovementMethod.getInstance());
                return new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(context.getString(StringIds.error_title))
                        .setView(textEntryView)
                        .setNegativeButton(StringIds.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
            }
        }, true, this, this);

        showDialog2(dialogBuilder, "contact_adobe_error");
    }

    /**
     * Sends false to whichever listener is set; the reading-launch listener also gets the stored
     * book, loan key and origin, which stay null, null and 0 if setActivationProperties was never
     * called.
     */
    final void reportActivationFailure() {
        // After activation failed report this result to the listener
        if (listener != null) {
            listener.onDemandActivationResult(false);
        }

        if (readingLaunchListener != null) {
            readingLaunchListener.onDemandActivationResult(false, book, loanKey, origin);
        }
    }

    /**
     * Same flow as the HTML error dialog, but the message is set as plain text under a different
     * tag.
     */
    private void showGeneralError(final String message) {

        DialogBuilderFragment dialogBuilder = DialogBuilderFragment.newInstance(new DialogBuilder() {
            @Override
            public Dialog createDialog(Context context, Bundle savedInstanceState) {
                View textEntryView = LayoutInflater.from(context).inflate(LayoutIds.error_dialog, null);
                final TextView testView = (TextView) textEntryView.findViewById(ViewIds.error_message);
                testView.setText(message);
                return new AlertDialog.Builder(context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(context.getString(StringIds.error_title))
                        .setView(textEntryView)
                        .setNegativeButton(StringIds.close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
            }
        }, true, this, this);

        showDialog2(dialogBuilder, "general_error");
    }

    /**
     * Reports at most once per error: the flag is cleared before reporting, so a dismiss that
     * follows a cancel, or closing another dialog that uses these callbacks, sends nothing.
     */
    private void retryPendingActivation() {
        if (pendingError) {
            pendingError = false;
            reportActivationFailure();
        }
    }

    // Once the error dialog is dismissed, report the pending activation failure
    @Override
    public void onDismissed(Context context, DialogInterface dialog) {
        retryPendingActivation();
    }

    // The same applies when the error dialog is cancelled
    @Override
    public void onCancelled(Context context, DialogInterface dialog) {
        retryPendingActivation();
    }

    /**
     * Removes the tagged dialog fragment at once, or records the removal while state is saved.
     * Null tags and a finishing activity are ignored.
     */
    final void hideDialog(String dialogName) {
        LogAdapter.debug(logTag, "hideDialog: " + dialogName);
        if (dialogName == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();

        if (!saveInstance) {
            Fragment removeFragment = fm.findFragmentByTag(dialogName);
            if (removeFragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(removeFragment);
                ft.commitAllowingStateLoss();
                LogAdapter.info(logTag, "Removing dialog: " + dialogName);
            } else {
                LogAdapter.error(logTag, "Dialog to be removed: " + dialogName + " not found!");
            }
            // Drop a deferred entry for this dialog, if any
            for (Iterator iterator = deferredDialogs.iterator(); iterator.hasNext(); ) {
                DeferredDialog element = (DeferredDialog) iterator.next();
                if (dialogName.equals(element.key)) {
                    LogAdapter.info(logTag, "Removing deferred dialog: " + dialogName);
                    deferredDialogs.remove(element);
                    return;
                }
            }
        } else {
            // A hide is recorded only when a fragment with that tag exists now; otherwise replay
            // would have nothing to remove.
            if (fm.findFragmentByTag(dialogName) != null) {
                deferredDialogs.add(new DeferredDialog(null, dialogName));
                LogAdapter.debug(logTag, "Adding to deferred dialogs  for : " + dialogName);
            }
        }
    }

    /**
     * Indeterminate progress dialog that cannot be cancelled, under the tag both completion
     * callbacks hide. It gets null cancel and dismiss callbacks, so closing it never reports a
     * pending failure.
     */
    final void showProgressDialog(final String message) {
        DialogBuilderFragment progressDialog = null;
        progressDialog = DialogBuilderFragment.newInstance(new DialogBuilder() {
            @Override
            public Dialog createDialog(Context context, Bundle savedInstanceState) {
                ProgressDialog d = new ProgressDialog(context);
                d.setMessage(message);
                d.setIndeterminate(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        LogAdapter.verbose(logTag, "dialog cancel has been invoked");
                    }
                });
                return d;
            }
        }, false, null, null);
        progressDialog.setCancelable(false);
        showDialog2(progressDialog, "adobe_activation_progress_dialog");
    }

    /**
     * Returns whatever the activator lists, which may be null.
     */
    public static ArrayList getActivatedIds() {
        return ActivatorFactory.createActivator().listActivations();
    }

    /**
     * Retrieves number of device activations
     */
    public static int getNumberOfActivations() {
        // A null list counts as 0 activations, so startActivation goes on to the login dialog.
        int numberOfActivations = 0;
        ArrayList activatedList = getActivatedIds();
        if (activatedList != null) {
            numberOfActivations = activatedList.size();
        }
        LogAdapter.debug(logTag, "Number of Activations: " + numberOfActivations);
        return numberOfActivations;
    }

    /**
     * Shows the login dialog built by OnDemandActivationHandler$3; the flag only picks its message
     * text. Activation itself starts from that dialog's Activate button.
     */
    public void activateUser(final boolean activate) {
        LogAdapter.debug(logTag, "activateUser()");

        DialogBuilderFragment dialogBuilder = DialogBuilderFragment.newInstance(
                new OnDemandActivationHandler$3(this, activate),
                false, OnDemandActivationHandler.this, OnDemandActivationHandler.this);
        showDialog2(dialogBuilder, "adobe_activations_dialog");
    }

    public void deactivateDeviceDrm() {
        LogAdapter.debug(logTag, "deactivateDeviceDrm()");
        // Start Deactivation process
        DeactivationNotifier deactivationNotifier = new DeactivationNotifier();
        deactivationNotifier.setListener(OnDemandActivationHandler.this);
        deactivationNotifier.setHandler(handler);
        ExternalTask task = new ExternalTask(17);
        task.setPayload(deactivationNotifier);

        ExternalTaskScheduler scheduler = ExternalTaskScheduler.getInstance();
        scheduler.cancelAll();
        scheduler.addTask(task);
    }

    /**
     * Confirmation dialog for deactivation. Its buttons get new handlers in onShow, so they hide
     * the dialog by tag instead of relying on default dismissal; Cancel and the back key both
     * report a failure to the listeners.
     */
    public void deactivateUser() {
        LogAdapter.debug(logTag, "deactivateUsers()");

        DialogBuilderFragment dialogBuilder = DialogBuilderFragment.newInstance(new DialogBuilder() {

            @Override
            public Dialog createDialog(Context context, Bundle savedInstanceState) {

                final AlertDialog adetailsMulti = new AlertDialog.Builder(OnDemandActivationHandler.this.context)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(StringIds.deactivation_title)
                        .setMessage(StringIds.deactivation_message)
                        .setPositiveButton(StringIds.deactivate, new DialogInterface.OnClickListener() {
                            // Replaced by the View listener set in onShow below, so this path does
                            // not run once the dialog is shown.
                            public void onClick(DialogInterface dialog, int which) {

                                // start deactivation vs server

                                hideDialog("adobe_deactivations_dialog");

                                LogAdapter.debug(logTag, "Started deactivation .... showing progress...");
                                showProgressDialog(OnDemandActivationHandler.this.context.getString(StringIds.deactivation_progress));
                                deactivateDeviceDrm();
                            }
                        })
                        .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setOnKeyListener(new Dialog.OnKeyListener() {
                            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                                        LogAdapter.verbose(logTag, "showDeactivateConfirmationDialog canceled by back button");
                                        hideDialog("adobe_deactivations_dialog");
                                        reportActivationFailure();
                                    }
                                }
                                return false;
                            }
                        })
                        .create();

                adetailsMulti.setOnShowListener(new DialogInterface.OnShowListener() {
                                                    @Override
                                                    public void onShow(DialogInterface dialogInterface) {
                                                        Button cancelButton = adetailsMulti.getButton(AlertDialog.BUTTON_NEGATIVE);
                                                        cancelButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                LogAdapter.verbose(logTag, "showAdobeDeactivatePopup cancel");
                                                                hideDialog("adobe_deactivations_dialog");
                                                                reportActivationFailure();
                                                            }
                                                        });

                                                        Button positiveButton = adetailsMulti.getButton(AlertDialog.BUTTON_POSITIVE);
                                                        positiveButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                LogAdapter.verbose(logTag, "showAdobeDeactivatePopup deactivate");
                                                                hideDialog("adobe_deactivations_dialog");
                                                                // Start Deactivation process
                                                                LogAdapter.debug(logTag, "Started deactivation .... showing progress...");
                                                                showProgressDialog(OnDemandActivationHandler.this.context.getString(StringIds.deactivation_progress));

                                                                deactivateDeviceDrm();
                                                            }
                                                        });
                                                    }
                                                }
                );

                return adetailsMulti;
            }
        });

        showDialog2(dialogBuilder, "adobe_deactivations_dialog");
    }

    /**
     * The progress dialog is hidden first in every case. On success a toast is posted and scanning
     * starts before the listener is told; on failure the error dialog is shown and pendingError is
     * set, so false is sent only when that dialog closes.
     */
    @Override
    public void onActivateDeviceComplete(ActivationResult result, int errorCode) {

        LogAdapter.debug(logTag, "onActivateDeviceComplete: result=" + result + ", errorCode=" + errorCode);

        hideDialog("adobe_activation_progress_dialog");

        if (result == ActivationResult.Success) {

            Context activity = context;
            EntitlementManager.showToastOnUiThread(activity, StringIds.activation_succeeded, Toast.LENGTH_LONG);

            // Start scanning now that the device is activated
            SDScanManager.getInstance().startScanIfIdle();

            // After activation result succeded report this result to the listener
            if (listener != null) {
                listener.onDemandActivationResult(true);
            } else if (readingLaunchListener != null) {
                readingLaunchListener.onDemandActivationResult(true, book, loanKey, origin);
            }
        } else {

            handleActivationError(result, errorCode, true);

            // The failure is reported once the error dialog is closed
            pendingError = true;
        }
    }

    /**
     * Unlike activation, a failure here only shows the error dialog and leaves pendingError alone,
     * so no false result follows. Success goes only to the plain listener, and the toast appears
     * only when the region check passes.
     */
    @Override
    public void onDeactivateDeviceComplete(ActivationResult result, int errorCode) {

        LogAdapter.debug(logTag, "onDeactivateDeviceComplete: result=" + result + ", errorCode=" + errorCode);

        hideDialog("adobe_activation_progress_dialog");

        if (result == ActivationResult.Success) {
            if (listener != null) {
                listener.onDemandActivationResult(true);
            }
            if (RegionSettings2.getInstance().isNoRegion(context)) {
                EntitlementManager.showToastOnUiThread(context, StringIds.deactivation_completed, Toast.LENGTH_LONG);
            }
        } else {
            handleActivationError(result, errorCode, false);
        }
    }

    /**
     * Replays parked requests in HashSet order, not the order they were added: each entry first
     * removes any fragment with its tag, then shows its dialog, or for a null dialog stops at the
     * removal. Every entry is removed through the iterator, so the set ends empty.
     */
    public void processDeferredDialogs() {
        for (Iterator iterator = deferredDialogs.iterator(); iterator.hasNext(); ) {
            DeferredDialog element = (DeferredDialog) iterator.next();
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            Fragment prev = fm.findFragmentByTag(element.key);
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
                ft = fm.beginTransaction();
            }
            if (element.dialog != null) {
                LogAdapter.debug(logTag, "processDeferredDialogs(). Showing: " + element.key);
                element.dialog.show(ft, element.key);
            } else {
                LogAdapter.debug(logTag, "processDeferredDialogs(). Hiding: " + element.key);
            }
            iterator.remove();
        }
    }

    /**
     * These values are only stored and later passed back with results; nothing here reads them
     * otherwise.
     */
    public void setActivationProperties(Book book, String loanKey, int origin) {
        this.book = book;
        this.loanKey = loanKey;
        this.origin = origin;
    }

    /**
     * Replays deferred dialogs right away when the new activity is non-null and requests are
     * waiting; a null activity is stored without replay.
     */
    public void setContext(SherlockFragmentActivity activity) {
        this.context = activity;
        this.activity = activity;
        if ((activity != null) && (deferredDialogs.size() != 0)) {
            processDeferredDialogs();
        }
    }

    /**
     * setContext does not change this flag, so replay there does not end deferral of later
     * requests.
     */
    public void setSaveInstance(boolean value) {
        saveInstance = value;
    }

    /**
     * With 10 listed activations, 10 >= MAX_ACTIVATIONS shows the limit error and sets
     * pendingError, so the failure is reported when that dialog closes; with 9, the properties are
     * stored and the login dialog opens. The properties and login dialog go to activHandler, while
     * the error dialog and flag belong to this instance.
     */
    public void startActivation(final OnDemandActivationHandler activHandler,
                                Book book,
                                String loanKey,
                                int origin,
                                boolean activate) {
        if (getNumberOfActivations() >= MAX_ACTIVATIONS) {
            showGeneralError(activity.getString(StringIds.max_activations_reached, MAX_ACTIVATIONS));
            pendingError = true;
        } else {
            activHandler.setActivationProperties(book, loanKey, origin);
            activHandler.activateUser(activate);
        }
    }

}
