/*
 * Gives read access to the active region's code, its store and grouping flags, and its named
 * settings.
 */
package com.draratro.drbd.reader.android.region;

public interface RegionSettings {

    public abstract boolean isGroupByTitle();

    public abstract String getRegion();

    public abstract boolean isStoreAvailable();

    public abstract String getSetting(String settingName);

}
