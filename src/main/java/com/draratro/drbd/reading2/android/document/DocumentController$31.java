/*
 * Tells the listener that the page count changed, passing the previous count first and the new
 * count second, exactly as given. No comparison is made, so equal counts are delivered too.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;

class DocumentController$31 implements Runnable {
    final int oldCount;
    final IDocumentStateListener listener;
    final DocumentController controller;
    final int count;

    @Override
    public void run() {
        this.listener.onPageCountChangedEvent(this.oldCount, this.count);
    }

    DocumentController$31(DocumentController documentController, IDocumentStateListener stateListener, int previousCount, int newCount) {
        this.controller = documentController;
        this.listener = stateListener;
        this.oldCount = previousCount;
        this.count = newCount;
    }
}
