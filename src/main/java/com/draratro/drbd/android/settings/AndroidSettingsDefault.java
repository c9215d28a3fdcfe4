/*
 * Reports airplane mode by reading the Settings.System flag through the given context's content
 * resolver.
 */
package com.draratro.drbd.android.settings;

import android.content.Context;
import android.provider.Settings;

/**
 * Android settings
 * 
 */
public class AndroidSettingsDefault implements AndroidSettings {
    /**
     * Settings key to retrieve "Airplane mode" state
     */
    private String airplaneModeKey = Settings.System.AIRPLANE_MODE_ON;

    @Override
    public boolean isAirplaneModeOn(Context context) {
        // A missing setting falls back to 0 and so reads as off; any nonzero value means on.
        return Settings.System.getInt(context.getContentResolver(), airplaneModeKey, 0) != 0;
    }
}
