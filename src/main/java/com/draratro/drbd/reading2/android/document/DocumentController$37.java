package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupListener;

/**
 * Delivers onHighlightAddedEvent with the highlight and whether the user added it;
 * both are fixed at construction, and the listener is not null-checked.
 */
class DocumentController$37 implements Runnable {
    final IHighlightModel highlight;
    final boolean userInitiated;
    final IMarkupListener listener;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onHighlightAddedEvent(this.highlight, this.userInitiated);
    }

    DocumentController$37(DocumentController documentController, IMarkupListener markupListener, IHighlightModel highlightModel, boolean byUser) {
        this.controller = documentController;
        this.listener = markupListener;
        this.highlight = highlightModel;
        this.userInitiated = byUser;
    }
}
