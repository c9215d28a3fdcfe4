/*
 * Turns go-to dialog events into document controller calls. Visiting a bookmark, highlight or
 * contents entry jumps to its location with true, and removing a bookmark or highlight calls the
 * matching remove with true. The listener keeps no state beyond the activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.views.ReadingGotoDialog;
import com.draratro.drbd.reading2.android.interfaces.IBookmarkModel;
import com.draratro.drbd.reading2.android.interfaces.IHighlightModel;
import com.draratro.drbd.reading2.android.interfaces.ITocItem;

/**
 * Listener of the go-to dialog: visiting an entry jumps there (kept in the jump history), removing
 * one removes it from the document, which reports it to the markup listeners that update the
 * database.
 */
class ReadingActivity$41
  implements ReadingGotoDialog.GotoListener
{
  final ReadingActivity activity;

  ReadingActivity$41(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onVisitBookmark(IBookmarkModel paramIBookmarkModel)
  {
    this.activity.documentController.jumpToLocation(paramIBookmarkModel.getLocation(), true);
  }

  @Override
  public void onRemoveBookmark(IBookmarkModel paramIBookmarkModel)
  {
    this.activity.documentController.removeBookmark(paramIBookmarkModel, true);
  }

  @Override
  public void onVisitHighlight(IHighlightModel paramIHighlightModel)
  {
    // A highlight is reached at its start location, so the jump lands where the highlighted text
    // begins.
    this.activity.documentController.jumpToLocation(paramIHighlightModel.getLocationStart(), true);
  }

  @Override
  public void onRemoveHighlight(IHighlightModel paramIHighlightModel)
  {
    this.activity.documentController.removeHighlight(paramIHighlightModel, true);
  }

  @Override
  public void onVisitToc(ITocItem paramITocItem)
  {
    this.activity.documentController.jumpToLocation(paramITocItem.getLocation(), true);
  }
}
