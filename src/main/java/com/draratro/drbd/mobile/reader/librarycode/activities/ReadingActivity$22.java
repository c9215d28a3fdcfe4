/*
 * Toggles the screen orientation lock between Auto and the orientation the screen has right now,
 * then updates the icon and shows the orientation change overlay.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.actionbarsherlock.view.MenuItem;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;

class ReadingActivity$22
  implements MenuItem.OnMenuItemClickListener
{
  final ReadingActivity activity;

  ReadingActivity$22(ReadingActivity readingActivity)
  {
    this.activity = readingActivity;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item)
  {
    Setting orientationSetting = this.activity.settings.getScreenOrientationSetting();
    if (orientationSetting.getValue() == ReadingEnums.ScreenOrientationEnum.Auto)
    {
      // Lock to the current orientation
      orientationSetting.setEnabled(true);
      // The setting is enabled only for the setValue call and then disabled again, so it stays
      // locked; true is passed as the persist flag so the change is saved.
      orientationSetting.setValue(this.activity.getActualScreenOrientation(), true);
      orientationSetting.setEnabled(false);
      item.setChecked(true);
    }
    else
    {
      // Unlocking leaves the setting enabled and unchecks the menu item.
      orientationSetting.setEnabled(true);
      orientationSetting.setValue(ReadingEnums.ScreenOrientationEnum.Auto, true);
      item.setChecked(false);
    }
    this.activity.updateOrientationIcon();
    this.activity.showOrientationChangeOverlay();
    return true;
  }
}
