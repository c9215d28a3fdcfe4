/*
 * Callbacks for a document's lifecycle: open with its error value, close, page count changes, page
 * visits, jump history and jumps, and the start and end of book preparation.
 */
package com.draratro.drbd.reading2.android.interfaces;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReaderErrors.DocumentOpenErrors;

public interface IDocumentStateListener {

    void onOpenEvent(ReaderErrors.DocumentOpenErrors documentOpenError);
    void onCloseEvent();
    void onPageCountChangedEvent(int pageCount, int pagesTotal);
    void onVisitedPage(boolean isLastPage, boolean changedLocation, boolean forward);
    void onJumpHistoryChangedEvent(boolean canJump);
    void onJumpBeginEvent();
    void onJumpFinishEvent(ILocationModel jumpBackLocation);
    void onBeginPreparingBook();
    void onEndPreparingBook();
}
