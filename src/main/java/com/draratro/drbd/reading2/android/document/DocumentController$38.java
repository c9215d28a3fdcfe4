/*
 * Delivers onHighlightRemovedEvent with the highlight and whether the user removed it, both fixed
 * at construction.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.IMarkupListener;

class DocumentController$38 implements Runnable {
    final IHighlightModel highlight;
    /**
     * Passed through unchanged, so the listener can tell removals the user made from other
     * removals that arrive through the same event.
     */
    final boolean userInitiated;
    final IMarkupListener listener;
    final DocumentController controller;

    @Override
    public void run() {
        this.listener.onHighlightRemovedEvent(this.highlight, this.userInitiated);
    }

    DocumentController$38(DocumentController documentController, IMarkupListener markupListener, IHighlightModel highlightModel, boolean byUser) {
        this.controller = documentController;
        this.listener = markupListener;
        this.highlight = highlightModel;
        this.userInitiated = byUser;
    }
}
