/*
 * Toggles the settings overlay from a menu item: if settings is not the current overlay it
 * switches to it, and otherwise it goes back to the navigation overlay, keeping the normal action
 * bar either way.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;

class ReadingActivity$18
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$18(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    if (this.activity.stateManager.getOverlayState() != ReadingActivity$OverlayState.Settings)
      this.activity.stateManager.setState(ReadingActivity$OverlayState.Settings, ReadingActivity$ActionBarState.Normal);
    else
      this.activity.stateManager.setState(ReadingActivity$OverlayState.Navigation, ReadingActivity$ActionBarState.Normal);
    // Returning true marks the click as handled.
    return true;
  }
}
