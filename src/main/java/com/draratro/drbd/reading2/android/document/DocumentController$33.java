/*
 * Calls onBeginPreparingBook on the listener given at construction, with no null check; the
 * controller field is stored but not used in run.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;

class DocumentController$33 implements Runnable {
    final IDocumentStateListener listener;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onBeginPreparingBook();
    }

    DocumentController$33(DocumentController documentController, IDocumentStateListener stateListener) {
        this.controller = documentController;
        this.listener = stateListener;
    }
}
