/*
 * Calls onEndPreparingBook on the listener given at construction, with no null check; the
 * controller field is stored but not used in run.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;

class DocumentController$34 implements Runnable {
    final IDocumentStateListener listener;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onEndPreparingBook();
    }

    DocumentController$34(DocumentController documentController, IDocumentStateListener stateListener) {
        this.controller = documentController;
        this.listener = stateListener;
    }
}
