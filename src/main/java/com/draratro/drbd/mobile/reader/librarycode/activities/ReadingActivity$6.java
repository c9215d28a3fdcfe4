/*
 * Reacts to the comic view setting. User changes are saved by enum name under the "ZoomView"
 * config key, and every change, from the user or not, adjusts the pages-visible control.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.res.Configuration;
import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$6 extends SettingListener {

	final ReadingActivity activity;

    ReadingActivity$6(ReadingActivity readingActivity)
    {
        activity = readingActivity;
    }

    public void onValueChanged(Setting setting, boolean from_user)
    {
        if(from_user)
            ConfigPreferences.getInstance().setStringValue("ZoomView", ((ReadingEnums.ComicViewEnum)setting.getValue()).name());
        if(setting.getValue() == ReadingEnums.ComicViewEnum.Normal)
        {
           if(activity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Bit 0x40 is the value ReadingActivity$9 stores when one page is chosen in
                // landscape. Set gives One, clear gives Two, and the control stays visible only
                // while spread is not enabled.
                if((activity.retainedState.book.getUserPrefs() & 0x40) != 0)
                    activity.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
                else
                    activity.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.Two, false);
                activity.settings.getPagesVisibleSetting().setVisible(!activity.retainedState.spreadEnabled);
                return;
            }
            // Normal view in portrait drops to one page; any other comic view only hides the
            // control and keeps its current value.
            activity.settings.getPagesVisibleSetting().setValue(ReadingEnums.PagesVisibleEnum.One, false);
        }
        activity.settings.getPagesVisibleSetting().setVisible(false);
    }
}
