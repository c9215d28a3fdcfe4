/*
 * Listens for changes to the page shift setting. When a change arrives with its persist flag set,
 * it records the new choice as a user preference flag on the open book and writes the book back
 * through BookDbOperation.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$10 extends SettingListener
{
  final ReadingActivity activity;

  ReadingActivity$10(ReadingActivity paramReadingActivity)
  {
    this.activity = paramReadingActivity;
  }

  @Override
  public void onValueChanged(Setting paramSetting, boolean paramBoolean)
  {
    // Changes with the flag false are ignored, so neither the book nor the database is touched.
    if (paramBoolean)
    {
      // 256 and 512 are the book's user preference flags for page shift on and off
      if (paramSetting.getValue() == ReadingEnums.PageShiftEnum.On)
      {
        this.activity.retainedState.book.setNewUserPrefs(256);
        // The book is written to the database right after its flag is set, so the choice outlives
        // the activity; values other than On and Off change nothing.
        BookDbOperation.getInstance().update(this.activity.retainedState.book, false);
      }
      else if (paramSetting.getValue() == ReadingEnums.PageShiftEnum.Off)
      {
        this.activity.retainedState.book.setNewUserPrefs(512);
        BookDbOperation.getInstance().update(this.activity.retainedState.book, false);
      }
    }
  }
}
