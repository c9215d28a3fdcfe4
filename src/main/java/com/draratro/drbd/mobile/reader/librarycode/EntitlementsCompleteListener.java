/*
 * Registered by SDScanTask.onPostExecute. On the finish event it starts the external books step
 * whether or not an error was reported, then unregisters itself so it acts only once. Start events
 * are ignored.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import com.draratro.drbd.mobile.reader.librarycode.callback.EntitlementListener;

/**
 * Starts the external books copy once the entitlement processing has finished
 */
final class EntitlementsCompleteListener implements EntitlementListener {
    
    private final SDScanTask owner;
    
    EntitlementsCompleteListener(final SDScanTask task) {
        this.owner = task;
    }

    @Override
    public void onEntitlementsProcessFinish(boolean aIsError) {        
        owner.startExternalBooksCopy();
        EntitlementManager.removeListener(this);                
    }

    @Override
    public void onEntitlementsProcessStart(String aMessage) {
    }
    
}
