/*
 * Stores user changes to the line-height setting under the "LineHeight" config key by enum name;
 * changes not made by the user are ignored, and the value must be a LineHeightEnum.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.reader.preferences.ConfigPreferences;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;

class ReadingActivity$8 extends SettingListener {

	final ReadingActivity activity;

    ReadingActivity$8(ReadingActivity readingActivity) {
        activity = readingActivity;
    }

    public void onValueChanged(Setting setting, boolean from_user) {
        if(from_user)
            ConfigPreferences.getInstance().setStringValue("LineHeight", ((ReadingEnums.LineHeightEnum) setting.getValue()).name());
    }
}
