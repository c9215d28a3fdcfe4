/*
 * Reports whether a text selection succeeded by passing the flag fixed at construction to
 * onSelectTextEvent. The listener is not null-checked, and the controller field is not read.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ITextSelectionListener;

class DocumentController$36 implements Runnable {
    final boolean success;
    final DocumentController controller;
    final ITextSelectionListener listener;

    @Override
    public void run() {
        this.listener.onSelectTextEvent(this.success);
    }

    DocumentController$36(DocumentController documentController, ITextSelectionListener selectionListener, boolean succeeded) {
        this.controller = documentController;
        this.listener = selectionListener;
        this.success = succeeded;
    }
}
