/*
 * Keeps the reading activity in step with the screen orientation setting: enabling or disabling
 * the setting refreshes the orientation icon, and each value change applies the orientation and,
 * when flagged, saves it.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$14 extends SettingListener
{
  final ReadingActivity activity;

  ReadingActivity$14(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onEnabledChanged(Setting paramSetting, boolean paramBoolean)
  {
    // Only the icon is refreshed here; the orientation itself is not reapplied when the enabled
    // state changes.
    this.activity.updateOrientationIcon();
  }

  @Override
  public void onValueChanged(Setting paramSetting, boolean paramBoolean)
  {
    // The orientation is applied even for unflagged changes; only saving it to
    // ReadingScreenOrientation depends on the flag.
    this.activity.setScreenOrientation((ReadingEnums.ScreenOrientationEnum)paramSetting.getValue());
    if (paramBoolean)
      ConfigPreferences.getInstance().setStringValue("ReadingScreenOrientation", ((ReadingEnums.ScreenOrientationEnum)paramSetting.getValue()).name());
  }
}
