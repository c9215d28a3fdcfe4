/*
 * Reacts to the search menu item's action view opening and closing: options menu group 0 is hidden
 * while search is expanded and restored when it collapses.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;

class ReadingActivity$21
  implements MenuItem.OnActionExpandListener
{
  final ReadingActivity activity;

  ReadingActivity$21(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemActionCollapse(MenuItem paramMenuItem)
  {
    // The state is reset to navigation with the normal action bar only when the action bar is in
    // search mode.
    if (this.activity.stateManager.getActionBarState() == ReadingActivity$ActionBarState.Search)
      this.activity.stateManager.setState(ReadingActivity$OverlayState.Navigation, ReadingActivity$ActionBarState.Normal);
    if (this.activity.searchFragment != null)
      this.activity.searchFragment.hideIME();
    if (this.activity.optionsMenu != null)
    {
      this.activity.optionsMenu.setGroupVisible(0, true);
      // Making group 0 visible also shows the orientation item, so its visibility is set again
      // from the orientation setting's own visibility.
      this.activity.orientationMenuItem.setVisible(this.activity.settings.getScreenOrientationSetting().isVisible());
    }
    // Returning true lets the collapse go ahead.
    return true;
  }

  @Override
  public boolean onMenuItemActionExpand(MenuItem paramMenuItem)
  {
    if (this.activity.optionsMenu != null)
      this.activity.optionsMenu.setGroupVisible(0, false);
    return true;
  }
}
