/*
 * Passes the stored page flow value to the document's setPageFlow, but only if a document is open.
 * If none is open the value is dropped, so posting this task before opening has no effect.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.ReadingEnums.PageFlowEnum;

class DocumentController$4 implements Runnable {
    final ReadingEnums.PageFlowEnum pf;
    final DocumentController controller;

    @Override
    public void run() {
        if (controller.state.isDocumentOpen()) {
            controller.state.document.setPageFlow(this.pf);
        }
    }

    DocumentController$4(DocumentController documentController, ReadingEnums.PageFlowEnum pageFlowEnum) {
        this.controller = documentController;
        this.pf = pageFlowEnum;
    }
}
