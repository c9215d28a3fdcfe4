/*
 * Builds the login dialog that the activation flow shows through a DialogBuilderFragment. It
 * inflates the activation layout, picks the activation or sign-in text from the flag given at
 * construction, and adds a back-key listener that reports failure. The button behaviour is
 * attached later by the OnShowListener, which receives this builder, the dialog and both input
 * fields.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.LayoutIds;
import com.draratro.drbd.mobile.reader.librarycode.StringIds;
import com.draratro.drbd.mobile.reader.librarycode.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment.DialogBuilder;
import com.draratro.drbd.reader.android.support.LogAdapter;

class OnDemandActivationHandler$3 implements DialogBuilder {


    OnDemandActivationHandler$3(OnDemandActivationHandler _pOwner, boolean _pActivate) {

        this.owner = _pOwner;
        this.isActivation = _pActivate;
    }

        final OnDemandActivationHandler owner;
        final boolean isActivation;

        @Override
        public Dialog createDialog(final Context context, Bundle savedInstanceState) {

            View textEntryView = LayoutInflater.from(context).inflate(LayoutIds.activation_dialog, null);
            TextView textView = (TextView) textEntryView.findViewById(ViewIds.activation_message);
            // The flag only selects this text; nothing else in the dialog depends on it.
            if (isActivation) {
                textView.setText(StringIds.activation_message);
            }
            else {
                textView.setText(StringIds.sign_in_message);
            }

            TextView tapInfo = (TextView) textEntryView.findViewById(ViewIds.activation_info);
            // LinkMovementMethod makes links in the info text respond to taps.
            tapInfo.setMovementMethod(LinkMovementMethod.getInstance());


            // The AlertDialog is built on the handler's stored context; the context argument is
            // used only to inflate the layout.
            final AlertDialog adetails =  new AlertDialog.Builder(owner.context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(StringIds.activation_title)
            .setView(textEntryView)
            .setPositiveButton(StringIds.activate, new DialogInterface.OnClickListener() {
                // Empty on purpose: the OnShowListener gives both buttons new click handlers that
                // replace these.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .setOnKeyListener(new Dialog.OnKeyListener() {
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Failure is reported once per back press, on release and only if the press
                    // was not cancelled; returning false leaves the key to the dialog's normal
                    // back handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            LogAdapter.verbose(OnDemandActivationHandler.logTag, "showAdobeLoginPopup canceled by back button");
                            owner.reportActivationFailure();
                        }
                    }
                    return false;
                }
            })
            .create();

            final EditText userId = (EditText) textEntryView.findViewById(ViewIds.user_id);
            ActionBarManager.fakeTouchToShowIME(userId);
            final EditText password = (EditText) textEntryView.findViewById(ViewIds.password);
            // Set before the dialog is shown, so the button handlers are in place as soon as the
            // buttons exist.
            adetails.setOnShowListener(new OnDemandActivationHandler$3$4(this, adetails, userId, password));


            return adetails;
        }
}
