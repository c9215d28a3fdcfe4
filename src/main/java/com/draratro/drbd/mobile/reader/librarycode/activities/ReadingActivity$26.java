/*
 * Shows the current book's details through ItemDetailsFragment when the menu item is clicked. The
 * book is identified by its primary key, "Reading View" is passed as the third argument, and the
 * click is reported as handled.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.mobile.reader.librarycode.fragments.ItemDetailsFragment;

class ReadingActivity$26
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$26(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    ItemDetailsFragment.showBookInfo(this.activity, this.activity.retainedState.book.getPrimaryKey(), "Reading View");
    return true;
  }
}
