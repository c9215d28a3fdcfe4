package com.draratro.drbd.android.settings;

import android.content.Context;

/**
 * Android settings
 * 
 */
public interface AndroidSettings {
    /**
     * @param context Context to read settings with
     * @return true if "Airplane mode" is on
     */
    public boolean isAirplaneModeOn(Context context);
}
