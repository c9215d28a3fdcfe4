/*
 * Reports, in one onVisitedPage call, whether visited text, a visited image and text selection are
 * available. The constructor takes the three flags in the same order onVisitedPage receives them,
 * even though the fields are declared in a different order. The listener is not null-checked.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IDocumentStateListener;

class DocumentController$30 implements Runnable {
    final boolean isTextSelectionAvailable;
    final boolean isVisitedImageAvailable;
    final IDocumentStateListener listener;
    final boolean isVisitedTextAvailable;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onVisitedPage(this.isVisitedTextAvailable, this.isVisitedImageAvailable, this.isTextSelectionAvailable);
    }

    DocumentController$30(DocumentController documentController, IDocumentStateListener stateListener, boolean visitedText, boolean visitedImage, boolean textSelection) {
        this.controller = documentController;
        this.listener = stateListener;
        this.isVisitedTextAvailable = visitedText;
        this.isVisitedImageAvailable = visitedImage;
        this.isTextSelectionAvailable = textSelection;
    }
}
