/*
 * Keeps one shared region configuration: the region code saved in the "multi_region.pref" shared
 * preferences, a static country table loaded once through MultiRegionProcessor, and per-instance
 * string settings that the getters read. setListener must run before getInstance, which throws
 * until then. processMultiRegion resolves the region code, either cached, read from preferences,
 * or derived by processRegionCode, and merges the loaded region settings into regionData. The
 * country maps are static, so every instance shares them; loadCountries fills them lazily and
 * clearCaches empties them.
 */
package com.draratro.drbd.reader.android.region;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.draratro.drbd.android.app.AppProcess;
import com.draratro.drbd.reader.android.hardware.Device;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

public class RegionSettings2 implements RegionSettings {
    /**
     * Created lazily in getInstance under the class lock.
     */
    private static RegionSettings2 instance = null;
    /**
     * Set only by setListener; getInstance throws while this is false.
     */
    private static boolean initialized = false;
    /**
     * Supplies the string resource id for the "STR_NONE" name used by getCountryEntry.
     */
    private static ResourceIdResolver listener = null;
    /**
     * Region code to CountryEntry; an empty map means not loaded, so loadCountries reloads
     * whenever it is empty.
     */
    private static HashMap countries = new HashMap();
    /**
     * Filled by the same load as countries and handed out directly by getCountryMap.
     */
    private static HashMap countryMap = new HashMap();
    /**
     * Set by loadCountries or processMultiRegion, and compared with the stored
     * COUNTRY_LIST_VERSION preference.
     */
    private String countryListVersion;
    /**
     * Cached region code; while null or empty, getRegionCodeFromPreferences reads it from
     * preferences.
     */
    private String regionCode;
    /**
     * Setting name to string value; keys never loaded give null from getSetting.
     */
    private HashMap regionData;

    private RegionSettings2() {
        this.countryListVersion = null;
        this.regionCode = null;
        this.regionData = new HashMap();
    }

    /**
     * Returns null when the key is missing or holds a non-String value, because the
     * ClassCastException is logged rather than thrown. Mode 0 opens the private preference file.
     */
    private static String readPreference(Context context, String fileName, String key) {
        SharedPreferences pref = context.getSharedPreferences(fileName, 0);
        String value = null;
        try {
            LogAdapter.debug(RegionSettings.class.getSimpleName(), "Preference Read -- Key: " + key + ", defaultValue: " + null + ", From file:" + fileName);
            value = pref.getString(key, null);
        } catch (ClassCastException e) {
            LogAdapter.errorWithException(RegionSettings.class.getSimpleName(), "+ Value for the key (" + key + ") in the default shared preference is not String type.", e);
        }
        LogAdapter.debug(RegionSettings.class.getSimpleName(), "+ Value Read: " + value);
        return value;
    }

    /**
     * Uses the same class lock as getInstance, so a later getInstance sees initialized as true.
     */
    public static void setListener(ResourceIdResolver listener) {
        synchronized (RegionSettings2.class) {
            RegionSettings2.listener = listener;
            initialized = true;
        }
    }

    /**
     * Accepts null and logs an IOException instead of throwing it, so it can run in a finally
     * block.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogAdapter.error(RegionSettings.class.getSimpleName(), "Error closing closeable.");
            }
        }
    }

    /**
     * Returns the URL saveRegionCode stored; it stays null until a code with a country entry has
     * been saved.
     */
    public static String getHomeAuthUrl(Context context) {
        LogAdapter.debug(RegionSettings.class.getSimpleName(), "Reading country list version from preferences...");
        return readPreference(context, "multi_region.pref", "HOME_AUTH_URL");
    }

    public static RegionSettings2 getInstance() {
        RegionSettings2 regionSettings2;
        synchronized (RegionSettings2.class) {
            if (initialized) {
                if (instance == null) {
                    instance = new RegionSettings2();
                }
                regionSettings2 = instance;
            } else {
                throw new RuntimeException("RegionSettings has not been initialized. RegionSettings.initialize() has not been called.");
            }
        }
        return regionSettings2;
    }

    public static void clearCaches() {
        countries.clear();
        countryMap.clear();
    }

    public static HashMap getCountryMap() {
        return countryMap;
    }

    /**
     * Runs getprop and scans its output for the first line containing the region property,
     * returning "" when none is found, the value is too short, or the process fails.
     */
    private static String readRegionFromGetprop() {
        String region = "";
        BufferedReader reader = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop");
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    if (line.contains("ro.product.locale.region")) {
                        // the two-letter value follows the last '[' of the line
                        int index = line.lastIndexOf(91) + 1;
                        // With no '[' at all, lastIndexOf gives -1 and index becomes 0, which this
                        // rejects; the length check avoids reading past the end.
                        if (index > 0 && line.length() >= index + 2) {
                            region = new String(line.substring(index, index + 2));
                        }
                        break;
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            LogAdapter.errorWithException(RegionSettings.class.getSimpleName(), "Error reading device properties while using native program 'getprop'", e);
        } finally {
            closeQuietly(reader);
        }
        LogAdapter.verbose(RegionSettings.class.getSimpleName(), "Region code scanned from 'getprop'. Prop starting with (ro.product.locale.region) : " + region);
        return region;
    }

    /**
     * Loads only while countries is empty, so the load runs once until clearCaches.
     */
    private void loadCountries(Context context) {
        if (countries.size() == 0) {
            HashMap<String, String> map = new HashMap();
            countries.clear();
            countryMap.clear();
            MultiRegionProcessor.loadRegionList(context, countries, countryMap, map);
            this.countryListVersion = (String) map.get("multiRegionCountryListVersion");
            String zoomViewSupportStr = (String) map.get("zoomViewSupport");
            // regionData is written only outside the remote service process; a missing or empty
            // zoomViewSupport is stored as "false".
            if (!AppProcess.isRemoteService()) {
                this.regionData.put("zoomViewSupport", TextUtils.isEmpty(zoomViewSupportStr) ? "false" : zoomViewSupportStr);
                this.regionData.put("multiRegionCountryListVersion", this.countryListVersion);
            }
        }
    }

    @Override
    public final String getRegion() {
        return getSetting("parentRegion");
    }

    /**
     * Returns null for an absent key; "" only when the stored value is not a String and the cast
     * fails.
     */
    @Override
    public final String getSetting(String key) {
        LogAdapter.verbose(RegionSettings.class.getSimpleName(), "getStringValue key: " + key);
        String value = "";
        try {
            value = (String) this.regionData.get(key);
        } catch (Exception e) {
            LogAdapter.errorWithException(RegionSettings.class.getSimpleName(), "getStringValue key:" + key + " RegionSettingsData: " + this.regionData, e);
        }
        LogAdapter.verbose(RegionSettings.class.getSimpleName(), "getStringValue key: " + key + ", value: " + value);
        return value;
    }

    /**
     * Does nothing once any code, including "--", is cached or saved. Otherwise a tablet matched
     * by Device uses the getprop region, a Japan package gets "JP", and everything else gets "US".
     */
    public final void processRegionCode(Context context) {
        String region;
        String regionCodeInPrefs = getRegionCodeFromPreferences(context);
        LogAdapter.verbose(RegionSettings.class.getSimpleName(), "enter: processAndSaveRegionCodeInPreferences: regionCodeInPrefs: " + regionCodeInPrefs);
        if (TextUtils.isEmpty(regionCodeInPrefs)) {
            if (Device.isSonyTablet(context)) {
                region = readRegionFromGetprop();
                if (TextUtils.isEmpty(region)) {
                    LogAdapter.warning(RegionSettings.class.getSimpleName(), "Sony Tablet device should have device region. None found! Assuming NO REGION code: --");
                    // "--" marks no region; isNoRegion and getCountryEntry treat it specially.
                    saveRegionCode(context, "--");
                } else {
                    saveRegionCode(context, region);
                }
                LogAdapter.debug(RegionSettings.class.getSimpleName(), "processAndSaveRegionCodeInPreferences: currentDeviceRegion: " + region);
            } else if (ReaderAppInfo.isJapanPackage(context.getApplicationContext().getPackageName())) {
                saveRegionCode(context, "JP");
                LogAdapter.debug(RegionSettings.class.getSimpleName(), "processAndSaveRegionCodeInPreferences: Package REGION_CODE: JP");
            } else {
                saveRegionCode(context, "US");
                LogAdapter.debug(RegionSettings.class.getSimpleName(), "processAndSaveRegionCodeInPreferences: Package REGION_CODE: US");
            }
        }
    }

    /**
     * With a null regionCode the code is derived and saved first. With a null context nothing is
     * loaded and regionData is left unchanged.
     */
    public final void processMultiRegion(Context context, String regionCode) {
        HashMap<String, String> regionDataTmp = new HashMap();
        if (context != null) {
            if (regionCode == null) {
                processRegionCode(context);
                regionCode = getRegionCodeFromPreferences(context);
            }
            LogAdapter.verbose(RegionSettings.class.getSimpleName(), " processMultiregion with args");
            try {
                MultiRegionProcessor.loadRegionSettings(context, regionCode, regionDataTmp);
                this.countryListVersion = (String) regionDataTmp.get("multiRegionCountryListVersion");
            } catch (IOException ioe) {
                LogAdapter.error(RegionSettings.class.getSimpleName(), ioe.toString());
            }
        }
        LogAdapter.debug(RegionSettings.class.getSimpleName(), "processMultiregion: AppProcess.isRemoteService: " + AppProcess.isRemoteService());
        LogAdapter.verbose(RegionSettings.class.getSimpleName(), "setStringValues");
        // putAll merges, so keys from an earlier load that are absent from this one keep their old
        // values.
        this.regionData.putAll(regionDataTmp);
    }

    /**
     * Once regionCode is set, whether read earlier or by saveRegionCode, preferences are not read
     * again.
     */
    public final String getRegionCodeFromPreferences(Context context) {
        if (TextUtils.isEmpty(this.regionCode)) {
            LogAdapter.debug(RegionSettings.class.getSimpleName(), "Reading country list version from preferences...");
            this.regionCode = readPreference(context, "multi_region.pref", "REGION_CODE");
        }
        LogAdapter.debug(RegionSettings.class.getSimpleName(), "getRegionCodeFromPreferences: return: " + this.regionCode);
        return this.regionCode;
    }

    /**
     * A null code is ignored. The code and the home auth URL are committed separately.
     */
    public final void saveRegionCode(Context context, String regionCode) {
        if (regionCode == null) {
            LogAdapter.warning(RegionSettings.class.getSimpleName(), "saveRegionCodeAndAuthUrl() -- Caller trying to save null region code");
            return;
        }
        LogAdapter.debug(RegionSettings.class.getSimpleName(), "saveRegionCodeAndAuthUrl() -- regionCode: " + regionCode);
        this.regionCode = regionCode;
        SharedPreferences settings = context.getSharedPreferences("multi_region.pref", 0);
        settings.edit().putString("REGION_CODE", regionCode).commit();
        // For "--", or a code with no country entry, any earlier HOME_AUTH_URL is left in place.
        if (!"--".equals(regionCode)) {
            CountryEntry ce = getCountryEntry(context, regionCode);
            if (ce != null) {
                LogAdapter.debug(RegionSettings.class.getSimpleName(), "saveRegionCodeAndAuthUrl() -- Url: " + ce.homeAuthUrl);
                settings.edit().putString("HOME_AUTH_URL", ce.homeAuthUrl).commit();
                return;
            }
            LogAdapter.warning(RegionSettings.class.getSimpleName(), "saveRegionCodeAndAuthUrl() -- No home Auth URL found for region code: " + regionCode);
        }
    }

    @Override
    public final boolean isStoreAvailable() {
        // Only the exact value "yes" counts; isGroupByTitle and the analytics check compare
        // against "true" instead.
        return "yes".equals(getSetting("isStoreAvailable"));
    }

    /**
     * "--" yields a new entry with a localized name that is never added to countries. Any other
     * code loads the countries if needed and gives null when it is unknown.
     */
    public final CountryEntry getCountryEntry(Context context, String regionCode) {
        if ("--".equals(regionCode)) {
            CountryEntry ce = new CountryEntry();
            ce.code = "--";
            ce.name = context.getResources().getString(listener.getResourceStringID("STR_NONE"));
            return ce;
        }
        loadCountries(context);
        return (CountryEntry) countries.get(regionCode);
    }

    @Override
    public final boolean isGroupByTitle() {
        String isGroupByTitle = getSetting("isGroupByTitle");
        // An empty or missing value means processMultiRegion has not run yet, so the method
        // defaults to false.
        if (isGroupByTitle == null || isGroupByTitle.equals("")) {
            LogAdapter.warning(RegionSettings.class.getSimpleName(), "isGroupByTitle: Group by title variable is not initialized. processMultiRegion must to be executed before trying to retrieve isGroupByTitle value");
            return false;
        } else if (isGroupByTitle.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isNoRegion(Context context) {
        return "--".equals(getRegionCodeFromPreferences(context));
    }

    /**
     * Without a region there is no activation, so books that fail the DRM open check are kept.
     */
    public final boolean isCanOpenCheckDisabled(Context context) {
        return isNoRegion(context);
    }

    /**
     * Returns a code only when exactly one country is loaded.
     */
    public final String getDefaultRegionCode(Context context) {
        LogAdapter.verbose(RegionSettings.class.getSimpleName(), "getDefaultRegionCode called");
        loadCountries(context);
        String regionCode = null;
        // This is false only for size 1. With size 0, 0 != 1 is true, so the result is null. With
        // size 3, !(3 < 2) is true, so the result is null.
        if (!(countries.size() < 2) || countries.size() != 1) {
            LogAdapter.error(RegionSettings.class.getSimpleName(), "getDefaultRegionCode returning regionCode=<null>");
        } else {
            regionCode = ((CountryEntry) countries.values().iterator().next()).code;
            LogAdapter.verbose(RegionSettings.class.getSimpleName(), "getDefaultRegionCode returning regionCode=" + regionCode);
        }
        return regionCode;
    }

    public final boolean isGoogleAnalyticsSupported() {
        String googleAnalyticsSupport = getSetting("googleAnalyticsSupport");
        // Same handling as isGroupByTitle: missing or empty gives false with a warning.
        if (googleAnalyticsSupport == null || googleAnalyticsSupport.equals("")) {
            LogAdapter.warning(RegionSettings.class.getSimpleName(), "googleAnalyticsSupport: Google Analytics support variable is not initialized. processMultiRegion must to be executed before trying to retrieve googleAnalyticsSupport value");
            return false;
        } else if (googleAnalyticsSupport.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Triggers the country load, so the count is never taken from an unloaded table unless loading
     * itself adds nothing.
     */
    public final int getCountryCount(Context context) {
        loadCountries(context);
        return countries.size();
    }

    public final boolean isUsOrJapanParent() {
        String parentRegion = getSetting("parentRegion");
        // Reads the same "parentRegion" setting that getRegion returns.
        if ("USCA".equals(parentRegion) || "JP".equals(parentRegion)) {
            return true;
        }
        return false;
    }

    /**
     * A null version triggers a load attempt. If the version is still null afterward, nothing is
     * written.
     */
    public final void saveCountryListVersion(Context context) {
        SharedPreferences settings = context.getSharedPreferences("multi_region.pref", 0);
        if (this.countryListVersion == null) {
            loadCountries(context);
        }
        if (this.countryListVersion != null) {
            settings.edit().putString("COUNTRY_LIST_VERSION", this.countryListVersion).commit();
            LogAdapter.debug(RegionSettings.class.getSimpleName(), "Saved country list version " + this.countryListVersion + " to preferences.");
            return;
        }
        LogAdapter.debug(RegionSettings.class.getSimpleName(), "Country list version not found in multi_region xml file.");
    }

    public final HashMap getCountries(Context context) {
        // Called for its loading side effect; the boolean result is discarded.
        isCountryListVersionDifferent(context);
        // Returns the shared static map itself, so changes made by callers affect every instance.
        return countries;
    }

    /**
     * True when no version is stored or it differs from the loaded one. For example, stored "5"
     * and loaded "6" give true, and a null loaded version also gives true.
     */
    public final boolean isCountryListVersionDifferent(Context context) {
        boolean different;
        loadCountries(context);
        String storedCountryListVersion = readPreference(context, "multi_region.pref", "COUNTRY_LIST_VERSION");
        if (storedCountryListVersion == null || !storedCountryListVersion.equals(this.countryListVersion)) {
            different = true;
        } else {
            different = false;
        }
        LogAdapter.debug(RegionSettings.class.getSimpleName(), "isCountryListVersionDifferent: " + different);
        return different;
    }
}
