/*
 * Takes over both buttons of the login dialog once it is shown, so the dialog no longer closes by
 * itself. Cancel hides the dialog by its tag and reports failure to the outer handler, reached
 * through owner.owner. Activate hides the keyboard and the dialog, builds an ActivationNotifier
 * from the two fields with the outer handler as its listener, shows a progress dialog and queues
 * the notifier on the ExternalTaskScheduler. One TextWatcher on both fields keeps Activate enabled
 * only while both hold non-blank text.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.callback.ExternalTaskScheduler;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.drm.ActivationNotifier;

class OnDemandActivationHandler$3$4 implements android.content.DialogInterface.OnShowListener {


    OnDemandActivationHandler$3$4(OnDemandActivationHandler$3 owner, AlertDialog dialog, EditText userId, EditText password) {

        this.owner = owner;
        this.dialog = dialog;
        this.userId = userId;
        this.password = password;
    }

    final OnDemandActivationHandler$3 owner;
    final AlertDialog dialog;
    final EditText userId;
    final EditText password;

    /**
     * Enables the button only when both fields are non-empty after trimming; e.g. an id of "  "
     * trims to length 0 and leaves the button disabled, whatever the password holds.
     */
    static void updateButtonState(Button button, EditText userId, EditText password) {
        String idValue = userId.getText().toString().trim();
        String passwordValue = password.getText().toString().trim();

        if (idValue.length() > 0 && passwordValue.length() > 0) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        // A View.OnClickListener set on the button here replaces the AlertDialog's own click
        // handling, so a press no longer dismisses the dialog; hideDialog closes it by tag
        // instead.
        Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogAdapter.verbose(OnDemandActivationHandler.logTag, "showAdobeLoginPopup cancel");
                owner.owner.hideDialog("adobe_activations_dialog");
                owner.owner.reportActivationFailure();
            }
        });

        final Button activateButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The watcher below fires only on later edits, so the state is set once here; with both
        // fields empty the button starts disabled.
        updateButtonState(activateButton, userId, password);

        activateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogAdapter.verbose(OnDemandActivationHandler.logTag, "showAdobeLoginPopup activate");

                // Hide the soft keyboard
                InputMethodManager imm = (InputMethodManager) owner.owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is closed through the focused field's window token; if neither
                // field is focused, nothing is hidden.
                if (imm != null) {
                    if (userId.isFocused()){
                        imm.hideSoftInputFromWindow(userId.getWindowToken(), 0);
                    }
                    if (password.isFocused()){
                        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                    }
                }

                owner.owner.hideDialog("adobe_activations_dialog");
                // Start activation process
                ActivationNotifier activationNotifier = new ActivationNotifier();
                activationNotifier.setActivationListener(owner.owner);
                activationNotifier.setHandler(owner.owner.handler);
                activationNotifier.setActivationId(userId.getText().toString());
                activationNotifier.setActivationAlias(password.getText().toString());

                ExternalTask task = new ExternalTask(16);
                task.setPayload(activationNotifier);

                LogAdapter.debug(OnDemandActivationHandler.logTag, "Started activation .... showing progress...");
                owner.owner.showProgressDialog(owner.owner.context.getString(StringIds.activation_progress));
                // onClick returns right after queuing; the outcome reaches the outer handler
                // through the listener and Handler set on the notifier.
                ExternalTaskScheduler scheduler = ExternalTaskScheduler.getInstance();
                scheduler.addTask(task);
            }
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Both fields share this one watcher, so an edit to either re-checks both.
                updateButtonState(activateButton, userId, password);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        userId.addTextChangedListener(textWatcher);
        password.addTextChangedListener(textWatcher);

    }
}
