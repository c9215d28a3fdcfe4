/*
 * Chooses the AndroidSettings implementation that matches the device API level on first use, then
 * hands that same object to every caller.
 */
package com.draratro.drbd.android.settings;

import android.os.Build;

/**
 * Android settings factory
 * 
 */
public class AndroidSettingsFactory {
    /**
     * Cached settings object
     */
    private static AndroidSettings cachedInstance = null;

    /**
     * Gets instance of Android settings
     * 
     * @return Instance to access Android Settings
     */
    public static AndroidSettings instance() {
        synchronized (AndroidSettingsFactory.class) {
            if (cachedInstance == null) {
                // API 17 and later get AndroidSettingsJellyBeanMR1; older devices fall back to
                // AndroidSettingsDefault.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    cachedInstance = new AndroidSettingsJellyBeanMR1();
                }
                else {
                    cachedInstance = new AndroidSettingsDefault();
                }
            }
        }

        return cachedInstance;
    }
}
