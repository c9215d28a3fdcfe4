/*
 * Runs on the worker thread started by runSDScanAndFetchEntitlements2 and drives a full resync in
 * strict order: stop any running scan, pause, sync the databases, then start a scan that fetches
 * entitlements.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.BookUtils;
import com.draratro.drbd.reader.android.support.LogAdapter;

/**
 * Stops a running scan, syncs the databases and starts a new scan that
 * requests the entitlements
 */
final class ScanAndFetchEntitlementsRunnable implements Runnable {
    
    private final SDScanManager owner;
    
    ScanAndFetchEntitlementsRunnable(final SDScanManager manager) {
        this.owner = manager;
    }

    @Override
    public final void run() {
        try {
            LogAdapter.verbose(SDScanManager.TAG, "runSDScanAndFetchEntitlements(), cancelling scan");
            // If a scan is flagged as running, it requests cancellation and then polls every 500
            // ms until scanRunning turns false. An interrupt is only logged and the loop
            // continues, so the thread blocks until another path clears the flag.
            if (owner.scanRunning) {                
                owner.cancelSDScan();
                while (owner.scanRunning) {
                    LogAdapter.error(SDScanManager.TAG,
                            "runSDScanAndFetchEntitlements waiting:"
                                    + owner.scanRunning + "," + !owner.isScanCancelled());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogAdapter.error(SDScanManager.TAG, "" + e.getMessage());
                    }
                }
                LogAdapter.error(SDScanManager.TAG, "scan cancelled");
            }
            
            LogAdapter.error(SDScanManager.TAG, "runSDScanAndFetchEntitlements scan cancelled");

            // add a delay to make sure scan is fully stopped prior
            // to updating the DBs
            try {
                // This fixed 500 ms pause runs even when no scan was running.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogAdapter.errorWithException(SDScanManager.TAG, "Swallowing exception", e);
            }

            // updating DBs and delete entries for non existent file
            LogAdapter.error(SDScanManager.TAG, "runSDScanAndFetchEntitlements syncing ext db");
            BookUtils.syncFromExtDB();
            AnnotationDbOperation.getInstance().deleteOrphanMarkup();

            LogAdapter.error(SDScanManager.TAG, "runSDScanAndFetchEntitlements new scan started");

            // The first-sync flag is set on EntitlementManager before runSDScan(true) starts the
            // scan whose completion queues the fetch.
            EntitlementManager.getInstance().setEntitlementFirstSync(true);
            owner.runSDScan(true);
        } finally {
            // Cleared even if a step throws, so fetchEntitlementsOnHome is not blocked afterwards.
            owner.entitlementsRunning = false;
        }
    }
}
