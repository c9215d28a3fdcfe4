package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

import com.draratro.drbd.reader.android.support.LogAdapter;

final class SyncUtils$2
  implements RadioGroup.OnCheckedChangeListener
{
  final SharedPreferences preferences;

  SyncUtils$2(SharedPreferences paramSharedPreferences)
  {
    this.preferences = paramSharedPreferences;
  }

  public final void onCheckedChanged(RadioGroup paramRadioGroup, int paramInt)
  {
    int i = SyncUtils.getDateRangeForButton(paramInt);
    SharedPreferences.Editor localEditor = this.preferences.edit();
    localEditor.putInt("date.range", i);
    // commit writes synchronously. A failure is only logged, and the choice on screen still
    // applies to this sync.
    if (!localEditor.commit())
      LogAdapter.warning("SyncUtils", "Cannot save date.range=" + i + " to preferences " + "sync.prefs");
  }
}
