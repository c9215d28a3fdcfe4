package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

import com.draratro.drbd.reader.android.support.LogAdapter;

final class SyncUtils$2
  implements RadioGroup.OnCheckedChangeListener
{
  /**
   * The "sync.prefs" preferences that SyncUtils.sync() opened for the dialog.
   */
  final SharedPreferences preferences;

  SyncUtils$2(SharedPreferences preferences)
  {
    this.preferences = preferences;
  }

  public final void onCheckedChanged(RadioGroup group, int checkedId)
  {
    // The button id is stored as its range code, not the raw view id, so the value stays
    // comparable with the codes sync() switches on.
    int dateRange = SyncUtils.getDateRangeForButton(checkedId);
    SharedPreferences.Editor editor = this.preferences.edit();
    editor.putInt("date.range", dateRange);
    // commit() writes synchronously and reports failure, which is only logged; the dialog keeps
    // working either way.
    if (!editor.commit())
      LogAdapter.warning("SyncUtils", "Cannot save date.range=" + dateRange + " to preferences " + "sync.prefs");
  }
}
