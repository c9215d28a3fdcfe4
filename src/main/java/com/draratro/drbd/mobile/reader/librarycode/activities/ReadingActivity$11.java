/*
 * Saves the chosen page theme's name under the PageStyle config preference whenever the setting
 * changes with its persist flag set.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.model.PageThemeModel;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$11 extends SettingListener
{
  final ReadingActivity activity;

  ReadingActivity$11(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onValueChanged(Setting paramSetting, boolean paramBoolean)
  {
    // The setting's value is cast to PageThemeModel, so a setting holding any other type would
    // throw ClassCastException here.
    if (paramBoolean)
      ConfigPreferences.getInstance().setStringValue("PageStyle", ((PageThemeModel)paramSetting.getValue()).getName());
  }
}
