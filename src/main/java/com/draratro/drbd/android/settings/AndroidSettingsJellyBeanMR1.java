/*
 * Implements AndroidSettings by reading the airplane-mode flag from global settings, where it is
 * kept from API 17 on.
 */
package com.draratro.drbd.android.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Android settings for Jelly Bean MR1 and later, where "Airplane mode" moved to global settings
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class AndroidSettingsJellyBeanMR1 implements AndroidSettings {
    @Override
    public boolean isAirplaneModeOn(Context context) {
        // The default of 0 makes a missing setting count as off; any non-zero value counts as on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
