/*
 * Selects text from startOffset on startPage to endOffset on endPage and, when that succeeds,
 * copies the result onto the reference pages. The working pages are cleared first. Then, under the
 * state lock, both pages of the group are cleared, and each reference receives the selection only
 * if it equals its working page. access$2800 gets the outcome whether or not selection succeeded,
 * and nothing runs when the document is closed.
 */
package com.draratro.drbd.reading2.android.document;

import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.model.PageModel;

class DocumentController$24 implements Runnable {
    final ILocationModel location;
    final PageModel endPage;
    final PageModel startPage;
    final IPageGroupModel pageGroup;
    final int endOffset;
    final DocumentController controller;
    final int startOffset;
    final PageModel endPageRef;
    final PageModel startPageRef;

    @Override
    public void run() {
        if (controller.state.isDocumentOpen()) {
            this.startPage.getTextSelection().clear();
            this.endPage.getTextSelection().clear();
            boolean selected = controller.state.document.selectText(this.startPage, this.startOffset, this.endOffset, this.endPage, this.location);
            if (selected) {
                synchronized (controller.state) {
                    // Clearing the lower and higher pages removes earlier selections in the group,
                    // including on a page whose reference then fails the equality test.
                    this.pageGroup.getLowerPage().getTextSelection().clear();
                    this.pageGroup.getHigherPage().getTextSelection().clear();
                    if (this.startPageRef.equals(this.startPage)) {
                        this.startPageRef.getTextSelection().assign(this.startPage.getTextSelection());
                    }
                    // endPageRef may be null, and the identity check stops a one-page selection
                    // from being assigned twice when both references are the same object.
                    if (this.endPageRef != null && this.startPageRef != this.endPageRef && this.endPageRef.equals(this.endPage)) {
                        this.endPageRef.getTextSelection().assign(this.endPage.getTextSelection());
                    }
                }
            }
            DocumentController.access$2800(controller, selected);
        }
    }

    DocumentController$24(DocumentController documentController, PageModel start, PageModel end, int startOffsetValue, int endOffsetValue, ILocationModel locationModel, IPageGroupModel pageGroupModel, PageModel startRef, PageModel endRef) {
        this.controller = documentController;
        this.startPage = start;
        this.endPage = end;
        this.startOffset = startOffsetValue;
        this.endOffset = endOffsetValue;
        this.location = locationModel;
        this.pageGroup = pageGroupModel;
        this.startPageRef = startRef;
        this.endPageRef = endRef;
    }
}
