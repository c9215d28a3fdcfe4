/*
 * Calls onJumpBeginEvent on the listener given at construction, with no null check; the controller
 * field is stored but run never reads it.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;

class DocumentController$25 implements Runnable {
    final IDocumentStateListener listener;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onJumpBeginEvent();
    }

    DocumentController$25(DocumentController documentController, IDocumentStateListener stateListener) {
        this.controller = documentController;
        this.listener = stateListener;
    }
}
