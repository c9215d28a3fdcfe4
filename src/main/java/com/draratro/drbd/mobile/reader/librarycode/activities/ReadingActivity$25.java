/*
 * Shares the current book through ShareActivity when the menu item is clicked, first passing a
 * share event labelled Action_Bar to n.b().a.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.n;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.share.ShareActivity;

class ReadingActivity$25
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$25(ReadingActivity readingActivity)
  {
    this.activity = readingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item)
  {
    // The book is read from the retained state at click time, so the share uses whichever book is
    // open when the item is tapped.
    Book book = this.activity.retainedState.book;
    n.b().a("ReadingView", "Share", "Action_Bar", Long.valueOf(0L));
    ShareActivity.show(this.activity, book);
    return true;
  }
}
