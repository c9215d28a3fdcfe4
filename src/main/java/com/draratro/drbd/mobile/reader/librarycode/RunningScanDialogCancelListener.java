/*
 * Handles the negative button of the dialog shown during a scan. It only closes the dialog, so the
 * running scan carries on and no cancel is requested.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.content.DialogInterface;

/**
 * Dismisses the dialog shown while a scan is running
 */
final class RunningScanDialogCancelListener implements DialogInterface.OnClickListener {
    
    private final SDScanManager owner;
    
    RunningScanDialogCancelListener(final SDScanManager manager) {
        this.owner = manager;            
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
