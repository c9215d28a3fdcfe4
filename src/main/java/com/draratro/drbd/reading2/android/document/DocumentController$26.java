/*
 * Delivers onJumpFinishEvent with the location fixed at construction. The listener is called
 * without a null check, and the controller field is stored but not read in run.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;

class DocumentController$26 implements Runnable {
    final IDocumentStateListener listener;
    final ILocationModel location;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onJumpFinishEvent(this.location);
    }

    DocumentController$26(DocumentController documentController, IDocumentStateListener stateListener, ILocationModel locationModel) {
        this.controller = documentController;
        this.listener = stateListener;
        this.location = locationModel;
    }
}
