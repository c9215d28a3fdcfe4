/*
 * Stores the chosen page transition in config preferences when the setting changes with its
 * persist flag set, keeping comic books and other books under separate keys.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$12 extends SettingListener
{
  final ReadingActivity activity;

  ReadingActivity$12(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onValueChanged(Setting paramSetting, boolean paramBoolean)
  {
    if (paramBoolean)
    {
      // Comic books write to PageTransitionComic and every other book writes to PageTransition, so
      // each kind keeps its own transition; the stored string is the enum constant's name(), so
      // renaming a constant leaves earlier saved values unmatched.
      if (this.activity.retainedState.isComicBook)
        ConfigPreferences.getInstance().setStringValue("PageTransitionComic", ((ReadingEnums.PageTransitionEnum)paramSetting.getValue()).name());
      else
        ConfigPreferences.getInstance().setStringValue("PageTransition", ((ReadingEnums.PageTransitionEnum)paramSetting.getValue()).name());
    }
  }
}
