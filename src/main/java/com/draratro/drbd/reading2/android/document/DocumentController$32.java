/*
 * Delivers the result of opening a document to onOpenEvent. The error value fixed at construction
 * is passed on without any check, so every value, whatever it means, reaches the listener through
 * the same call.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReaderErrors.DocumentOpenErrors;
import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;

class DocumentController$32 implements Runnable {
    final IDocumentStateListener listener;
    final DocumentController controller;
    final ReaderErrors.DocumentOpenErrors error;

    @Override
    public void run() {
        this.listener.onOpenEvent(this.error);
    }

    DocumentController$32(DocumentController documentController, IDocumentStateListener stateListener, ReaderErrors.DocumentOpenErrors documentOpenErrors) {
        this.controller = documentController;
        this.listener = stateListener;
        this.error = documentOpenErrors;
    }
}
