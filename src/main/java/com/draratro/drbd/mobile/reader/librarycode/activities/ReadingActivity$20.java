/*
 * Enters search from a menu item. The action bar switches to search mode, the overlay shows
 * earlier results if the panel has any and is hidden if not, and the keyboard is shown.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;

class ReadingActivity$20
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$20(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    if (this.activity.searchResultPanel.hasResults())
      this.activity.stateManager.setState(ReadingActivity$OverlayState.SearchResults, ReadingActivity$ActionBarState.Search);
    else
      this.activity.stateManager.setState(ReadingActivity$OverlayState.Gone, ReadingActivity$ActionBarState.Search);
    // The keyboard is shown in both cases so the user can type at once.
    this.activity.searchFragment.showIME();
    return true;
  }
}
