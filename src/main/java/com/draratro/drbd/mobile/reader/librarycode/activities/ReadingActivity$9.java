/*
 * Handles pages-visible changes. Page shift is available only for two pages with horizontal page
 * orientation, and the user's choice is stored in the book prefs per device orientation.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.res.Configuration;

import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$9 extends SettingListener {

	final  ReadingActivity activity;

    ReadingActivity$9(ReadingActivity readingActivity)
    {
        activity = readingActivity;
    }

    public void onValueChanged(Setting setting, boolean from_user)
    {
        int i = activity.getOrientation();

        // Runs before the from_user check, so changes made by code also update page-shift
        // availability.
        activity.settings.getPageShiftSetting().setEnabled(setting.getValue() == ReadingEnums.PagesVisibleEnum.Two && activity.settings.getPageOrientationSetting().getValue() == ReadingEnums.PageOrientationEnum.Horizontal);

        if(!from_user)
            return;
        // Portrait stores 1024 for One and 2048 for Two; landscape stores 64 and 128. Example:
        // choosing Two in landscape writes 128.
        if(i == Configuration.ORIENTATION_PORTRAIT)
        {
            if(setting.getValue() == ReadingEnums.PagesVisibleEnum.One)
                activity.retainedState.book.setNewUserPrefs(1024);
            else
            if(setting.getValue() == ReadingEnums.PagesVisibleEnum.Two)
                activity.retainedState.book.setNewUserPrefs(2048);
        } else
        if(i == Configuration.ORIENTATION_LANDSCAPE)
        {
            if(setting.getValue() == ReadingEnums.PagesVisibleEnum.One)
                activity.retainedState.book.setNewUserPrefs(64);
            else
            if(setting.getValue() == ReadingEnums.PagesVisibleEnum.Two)
                activity.retainedState.book.setNewUserPrefs(128);
        }
        // The book is saved even when the orientation is neither portrait nor landscape and no
        // pref was written.
        BookDbOperation.getInstance().update(activity.retainedState.book, false);
    }
}
