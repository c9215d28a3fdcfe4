package com.draratro.drbd.mobile.reader.librarycode;

import android.content.DialogInterface;

/**
 * Runs a scan if confirmed from an Alert Dialog
 */
final class RunScanConfirmListener implements DialogInterface.OnClickListener {
    
    private final SDScanManager owner;
    
    RunScanConfirmListener(final SDScanManager manager) {
        this.owner = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // runSDScan replaces any task already tracked, and no entitlements are requested from this
        // path.
        owner.runSDScan(false);
    }
}
