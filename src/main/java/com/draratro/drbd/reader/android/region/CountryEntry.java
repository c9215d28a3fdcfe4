/*
 * Holds one region's code, name and sign-in URL in public fields that the getters return
 * unchanged.
 */
package com.draratro.drbd.reader.android.region;

/**
 * One region of the country list in multi_region.xml: its code, display name and sign-in URL.
 */
public class CountryEntry {
    public String code;
    public String name;
    public String homeAuthUrl;

    public String getRegionCode() {
        return code;
    }

    public String getDisplayName() {
        return name;
    }

    /**
     * Returns the same field as getDisplayName.
     */
    public String getName() {
        return name;
    }

    public String getHomeAuthUrl() {
        return homeAuthUrl;
    }
}
