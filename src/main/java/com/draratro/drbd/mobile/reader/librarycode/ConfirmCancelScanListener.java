package com.draratro.drbd.mobile.reader.librarycode;

import android.content.DialogInterface;

/**
 * Cancels the running scan once a confirm has been received from an Alert Dialog
 */
final class ConfirmCancelScanListener implements DialogInterface.OnClickListener {

    private final SDScanManager owner;
    
    ConfirmCancelScanListener(final SDScanManager manager) {
        this.owner = manager;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A scan that finished while the dialog was open is not cancelled, and no flag is set.
        if (owner.scanRunning) {            
            owner.cancelSDScan();
        }
    }
}
