/*
 * Saves the chosen font size to config preferences when the setting changes with its persist flag
 * set, choosing the key from the open document's type.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$15 extends SettingListener
{
  final ReadingActivity activity;

  ReadingActivity$15(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onValueChanged(Setting paramSetting, boolean paramBoolean)
  {
    // Every document type other than DOTBOOK and XMDF shares the fontsize key, so a size chosen in
    // one such book carries over to the next; the setting's value must be an Integer or the cast
    // fails.
    if (paramBoolean)
    {
      // XMDF and dot book documents keep their own font size preference
      if ((this.activity.retainedState.documentType != ReadingEnums.DocumentType.DOTBOOK) && (this.activity.retainedState.documentType != ReadingEnums.DocumentType.XMDF))
        ConfigPreferences.getInstance().setIntValue("fontsize", ((Integer)paramSetting.getValue()).intValue());
      else
        ConfigPreferences.getInstance().setIntValue("fontsize_xmdfordotbook", ((Integer)paramSetting.getValue()).intValue());
    }
  }
}
