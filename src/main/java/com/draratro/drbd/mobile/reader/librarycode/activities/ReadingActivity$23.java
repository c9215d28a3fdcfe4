/*
 * Asks the document controller to jump back to the previous location when the menu item is
 * clicked, and reports the click as handled.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;

class ReadingActivity$23
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$23(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    this.activity.documentController.jumpToPreviousLocation();
    return true;
  }
}
