package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;

class ReadingActivity$22
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$22(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem paramMenuItem)
  {
    // Toggles between Auto and a lock on the current orientation.
    Setting localSetting = this.activity.settings.getScreenOrientationSetting();
    if (localSetting.getValue() == ReadingEnums.ScreenOrientationEnum.Auto)
    {
      // Lock to the current orientation
      localSetting.setEnabled(true);
      localSetting.setValue(this.activity.getActualScreenOrientation(), true);
      // While locked, the setting stays disabled. It is enabled again only when returning to Auto.
      // The menu item's checked state marks the lock.
      localSetting.setEnabled(false);
      paramMenuItem.setChecked(true);
    }
    else
    {
      localSetting.setEnabled(true);
      localSetting.setValue(ReadingEnums.ScreenOrientationEnum.Auto, true);
      paramMenuItem.setChecked(false);
    }
    this.activity.updateOrientationIcon();
    this.activity.showOrientationChangeOverlay();
    return true;
  }
}
