/*
 * Saves the margins setting under the "Margins" config key as the enum constant's name, only for
 * changes made by the user.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$7 extends SettingListener
{
	final ReadingActivity activity;

    ReadingActivity$7(ReadingActivity readingActivity)
    {
        activity = readingActivity;
    }

    public void onValueChanged(Setting setting, boolean from_user)
    {
        if(from_user)
        {
            ConfigPreferences configpreferences = ConfigPreferences.getInstance();
            // The cast requires the setting to hold a MarginsEnum; any other value throws
            // ClassCastException.
            ReadingEnums.MarginsEnum marginsenum = (ReadingEnums.MarginsEnum)setting.getValue();
            String s = marginsenum.name();
            configpreferences.setStringValue("Margins", s);
        }
    }
}
