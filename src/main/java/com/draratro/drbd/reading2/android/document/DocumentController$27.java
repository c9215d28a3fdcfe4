/*
 * Reports whether jump history is available, using the flag captured when the task was built. A
 * later change in history does not alter what this instance reports, and the listener is not
 * null-checked.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;

class DocumentController$27 implements Runnable {
    final boolean isJumpHistoryAvailable;
    final IDocumentStateListener listener;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onJumpHistoryChangedEvent(this.isJumpHistoryAvailable);
    }

    DocumentController$27(DocumentController documentController, IDocumentStateListener stateListener, boolean historyAvailable) {
        this.controller = documentController;
        this.listener = stateListener;
        this.isJumpHistoryAvailable = historyAvailable;
    }
}
