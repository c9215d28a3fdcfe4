/*
 * Handles the negative button of the dialog offered when no scan is running. It only cancels the
 * dialog and leaves every scan flag unchanged.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.content.DialogInterface;

/**
 * Dismisses the dialog that offers to run a scan
 */
final class RunScanDialogCancelListener implements DialogInterface.OnClickListener {
    
    private final SDScanManager owner;

    RunScanDialogCancelListener(final SDScanManager manager) {
        this.owner = manager;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
