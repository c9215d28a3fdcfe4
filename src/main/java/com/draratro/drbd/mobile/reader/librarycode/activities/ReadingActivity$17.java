/*
 * Opens the activity's go-to dialog when the menu item is clicked, and returns true to mark the
 * click as handled.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;

class ReadingActivity$17
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$17(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    this.activity.showGotoDialog();
    return true;
  }
}
