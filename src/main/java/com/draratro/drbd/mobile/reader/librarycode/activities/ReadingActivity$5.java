/*
 * Saves the reader's page-flow choice in the book's stored preferences. A user change to
 * left-to-right writes 16, right-to-left writes 32, and the book is saved through BookDbOperation.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$5 extends SettingListener{
    final ReadingActivity activity;

    ReadingActivity$5(ReadingActivity readingActivity)
    {
        activity = readingActivity;
    }

    public void onValueChanged(Setting setting, boolean from_user)
    {
        // Changes not made by the user are not stored; other page-flow values, such as Auto, leave
        // the book untouched.
        if(!from_user)
            return;
        if(setting.getValue() == ReadingEnums.PageFlowEnum.LeftToRight)
        {
            activity.retainedState.book.setNewUserPrefs(16);
            BookDbOperation.getInstance().update(activity.retainedState.book, false);
        }
        else if(setting.getValue() == ReadingEnums.PageFlowEnum.RightToLeft)
        {
            activity.retainedState.book.setNewUserPrefs(32);
            BookDbOperation.getInstance().update(activity.retainedState.book, false);
        }
    }
}
