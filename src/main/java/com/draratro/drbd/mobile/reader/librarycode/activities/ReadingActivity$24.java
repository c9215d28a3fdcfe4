/*
 * Puts the reading view into reading mode and then shows its links, in that order, when the menu
 * item is clicked, and reports the click as handled.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;

class ReadingActivity$24
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$24(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    this.activity.readingView.enterReadingMode();
    this.activity.readingView.showLinks();
    return true;
  }
}
