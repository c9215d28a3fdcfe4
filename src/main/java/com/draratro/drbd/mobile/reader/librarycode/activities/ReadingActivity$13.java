/*
 * Stores the chosen text alignment's enum name under the TextAlignment config preference when the
 * setting changes with its persist flag set.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$13 extends SettingListener
{
  final ReadingActivity activity;

  ReadingActivity$13(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onValueChanged(Setting paramSetting, boolean paramBoolean)
  {
    // Unflagged changes are dropped, and the value must be a TextAlignmentEnum or the cast fails.
    if (paramBoolean)
      ConfigPreferences.getInstance().setStringValue("TextAlignment", ((ReadingEnums.TextAlignmentEnum)paramSetting.getValue()).name());
  }
}
