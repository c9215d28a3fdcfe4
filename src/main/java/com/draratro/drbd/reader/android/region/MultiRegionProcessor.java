/*
 * Reads the region configuration from the bundled multi_region.xml asset, or from a copy on the SD
 * card when logging is enabled, and copies values from it into maps the caller supplies.
 * loadRegionSettings picks the one region entry whose code matches the device region and fills a
 * flat string map with that region's URLs and store flag, plus options set for the whole document.
 * loadRegionList walks every region entry and indexes them by code and by name. Both methods use
 * the private lookup helpers, which fall back to a default when a value is missing or the lookup
 * throws, and both log XML parsing errors rather than throwing them.
 */
package com.draratro.drbd.reader.android.region;

import android.content.Context;
import android.text.TextUtils;

import com.draratro.drbd.android.xml.parsers.Ssx;
import com.draratro.drbd.android.xml.parsers.SsxFactory;
import com.draratro.drbd.java.util.StreamUtils;
import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.android.support.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class MultiRegionProcessor {

    /**
     * Looks up param through getStringValue and logs the result verbosely, so the value is
     * defaultValue when the element is absent or the lookup throws.
     */
    private static String getRegionValue(Ssx.Xml xml, String param,
            String defaultValue) {
        String result = getStringValue(xml, param, defaultValue);
        LogAdapter.verbose("MultiRegionProcessor - Controller processMultiRegion " + param
                + " : ", result);

        return result;
    }

    /**
     * Fills mapSettings with the settings of the region whose code matches deviceRegion, ignoring
     * case, plus the options set at root level. A null map throws IllegalArgumentException, and an
     * IOException from opening the asset propagates. Any exception while parsing or reading values
     * is logged, and because all puts happen at the end, the map then receives none of this
     * method's keys.
     */
    public static void loadRegionSettings(Context context, String deviceRegion,
            HashMap mapSettings) throws IOException {

        LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion",
                "loadRegionSettings called");

        InputStream is = null;

        // The check runs before the asset is opened, so a null map is rejected before any stream
        // exists.
        if (mapSettings == null) {
            throw new IllegalArgumentException("The map parameter is a required argument.");
        }

        is = context.getAssets().open("multi_region.xml");
        // The whole file is read into a string before parsing, so the SD card override below only
        // has to replace this string.
        String test = StreamUtils.readString(is);

        // With logging enabled, a copy on the SD card overrides the bundled asset
        if (LogAdapter.loggingEnabled) {
            // A failure to open or read the override is only logged, and test then keeps the asset
            // content because the assignment never happens.
            try{
               File scExtension = new File(StorageUtils.getSdCardDir() + "/multi_region.xml");
               if (scExtension.exists()){
                   LogAdapter.verbose("MultiRegionProcessor", "multi_region.xml exists in /$sdcard/multi_region.xml");
                   is = new FileInputStream(scExtension);
                   test = StreamUtils.readString(is);
               }
            }
            catch (Exception e) {
                LogAdapter.verbose("MultiRegionProcessor", "multi_region.xml read exception: " + e.toString());
            }
        }

        LogAdapter.verbose("MultiRegionProcessor", "loadRegionSettings multi_region.xml : " + test);

        Ssx.Xml regionNode = null;

        Ssx ssx = SsxFactory.createSsx();

        try {
            Ssx.Xml root = ssx.parse(test);

            // These are the values used when no region matches deviceRegion: empty strings, and
            // "no" for the store flag. initialTicket and comingSoonButtonVisible are never read
            // from the XML, so the map always gets "" and "false" for them.
            String regionParameter = "";
            String haveStore = "no";
            String home = "";
            String homeAuth = "";
            String create = "";
            String help = "";
            String webApi = "";
            String password = "";
            String initialTicket = "";
            String limitSize = "";
            String colorbook = "";
            String mediaTypes = "";
            String serviceID = "";
            String parentRegion = "";
            String comingSoonButtonVisible = "false";

            // These are root-level values, and both default to "false" when the element is absent.
            String zoomViewSupport = getRegionValue(root, "zoomViewSupport", "false");

            String googleAnalyticsSupport = getRegionValue(root,"googleAnalyticsSupport", "false");

            String expectedPictorialMajorVersion ="";

            String expectedPictorialMinorVersion ="";

            String isGroupByTitle ="false";

            String list_version ="";
            // An exception from the version node lookup is caught here so the remaining settings
            // still load, and list_version is then left as "".
            try {
                Ssx.Xml version = root.getNode("version");
                list_version = getRegionValue(version,"countryList",null);
            }catch (Exception e){
                LogAdapter.errorWithException("MultiRegionProcessor",
                        "countryList version value not present in multi_region.xml", e);
            }

            // getValueOrDefault treats an empty element the same as a missing one, so an empty
            // element keeps the initial default. For mediaTypes that default is "pdf,epub".
            expectedPictorialMajorVersion = getValueOrDefault(root, "expectedPictorialMajorVersion",
                    expectedPictorialMajorVersion);
            expectedPictorialMinorVersion = getValueOrDefault(root, "expectedPictorialMinorVersion",
                    expectedPictorialMinorVersion);
            // Only the exact text "true" turns grouping on. For example, "TRUE" or "yes" leaves
            // the value at "false".
            isGroupByTitle = getTrueValue(root, "titlegroupavailable", isGroupByTitle);

            colorbook = getValueOrDefault(root, "colorbook", colorbook);

            limitSize = getValueOrDefault(root, "limitSize", limitSize);

            mediaTypes = getValueOrDefault(root, "mediaTypes", "pdf,epub");

            // Walks the sibling region elements in order and stops at the first one whose code
            // matches, so a later element with the same code is ignored.
            regionNode = root.getNode("region");
            Ssx.Xml regionNodeElement = null;
            // The second condition ends the walk if nextSameName returns the same node it was
            // called on, which would otherwise loop forever.
            while ((regionNode != null) && (regionNodeElement != regionNode)) {

                regionParameter = getRegionValue(regionNode, "@code", regionParameter);
                if (!TextUtils.isEmpty(regionParameter)) {
                    LogAdapter.verbose("MultiRegionProcessor - Controller processMultiRegion",
                            "Comparing xml region:" + regionParameter + " to device:" + deviceRegion);

                    // For example, a deviceRegion of "us" matches code="US". A value missing from
                    // the matched region keeps its default, because the current value is passed as
                    // the default.
                    if (regionParameter.equalsIgnoreCase(deviceRegion)){
                        parentRegion = getRegionValue(regionNode, "@parentRegion", parentRegion);
                        haveStore = getRegionValue(regionNode, "@store", haveStore);
                        home = getRegionValue(regionNode, "home", home);
                        homeAuth = getRegionValue(regionNode, "homeAuth", homeAuth);
                        create = getRegionValue(regionNode, "create", create);
                        help = getRegionValue(regionNode, "help", help);
                        webApi = getRegionValue(regionNode, "webAPI", webApi);
                        password = getRegionValue(regionNode, "password", password);
                        serviceID = getRegionValue(regionNode, "storeID", serviceID);
                        break;

                    }
                }
                regionNodeElement = regionNode;
                regionNode = regionNode.nextSameName();
            }

            // Every key is put even when no region matched, so a reader always finds each key,
            // holding the defaults in that case.
            mapSettings.put("parentRegion", parentRegion);
            mapSettings.put("isStoreAvailable", haveStore);
            mapSettings.put("home", home);
            mapSettings.put("homeAuth", homeAuth);
            mapSettings.put("create", create);
            mapSettings.put("help", help);
            mapSettings.put("webAPI", webApi);
            mapSettings.put("password", password);
            mapSettings.put("initialTicket", initialTicket);
            mapSettings.put("limitSize", limitSize);
            mapSettings.put("colorbook", colorbook);
            mapSettings.put("mediaTypes", mediaTypes);
            mapSettings.put("serviceID", serviceID);
            mapSettings.put("isComingSoonButtonVisible", comingSoonButtonVisible);
            mapSettings.put("isGroupByTitle", isGroupByTitle);

            mapSettings.put("expectedPictorialMajorVersion", expectedPictorialMajorVersion);
            mapSettings.put("expectedPictorialMinorVersion", expectedPictorialMinorVersion);
            mapSettings.put("zoomViewSupport", zoomViewSupport);
            mapSettings.put("googleAnalyticsSupport", googleAnalyticsSupport);

            mapSettings.put("multiRegionCountryListVersion", list_version);

        } catch (Exception e) {
            LogAdapter.errorWithException("MultiRegionProcessor - Controller processMultiRegion",
                    "Caught Exception: " + e.toString(), e);
        } finally {
            // is cannot be null here, because the asset was opened before the try block.
            is.close();
            System.gc();
        }
    }

    /**
     * Creates one CountryEntry per region element and stores it by code in codes and by name in
     * names, with the same entry object going into both maps. The method also stores
     * zoomViewSupport and the countryList version in multiRegionSettings. Every exception,
     * including one from opening the asset, is logged, so the maps may be left partly filled.
     */
    @SuppressWarnings("rawtypes")
    public static void loadRegionList(Context context, HashMap codes, HashMap names,
            HashMap multiRegionSettings) {

        InputStream is = null;
        Ssx.Xml currentRegion = null;

        try {
            LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion",
                    "Reading file multi_region.xml");
            is = context.getAssets().open("multi_region.xml");
            String test = StreamUtils.readString(is);

            // With logging enabled, a copy on the SD card overrides the bundled asset
            if (LogAdapter.loggingEnabled) {
                try {
                    File scExtension = new File(StorageUtils.getSdCardDir()
                            + "/multi_region.xml");
                    if (scExtension.exists()) {
                        LogAdapter
                                .verbose("MultiRegionProcessor",
                                        "multi_region.xml exists in /$sdcard/multi_region.xml");
                        is = new FileInputStream(scExtension);
                        test = StreamUtils.readString(is);
                    }
                } catch (Exception e) {
                    LogAdapter.verbose("MultiRegionProcessor",
                            "multi_region.xml read exception: " + e.toString());
                }
            }

            Ssx.Xml currentRegionPrevious = null;
            Ssx ssx = SsxFactory.createSsx();

            Ssx.Xml root = ssx.parse(test);
            currentRegion = root.getNode("region");
            String regionParameter = "";
            // The value is put before the region walk, so it is kept even if the walk fails.
            String zoomViewSupport = getRegionValue(root, "zoomViewSupport", "false");
            multiRegionSettings.put("zoomViewSupport", zoomViewSupport);

            // The version lookup has its own try block, so a missing version node does not stop
            // the region list from loading.
            try {
                String version = "";
                Ssx.Xml ver = root.getNode("version");
                version = getRegionValue(ver, "countryList", null);
                LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion",
                        "+ Country List Version: " + version);
                multiRegionSettings.put("multiRegionCountryListVersion", version);
            } catch (Exception e) {
                LogAdapter.errorWithException("MultiRegionProcessor", "+ Country List Version not present in multi_region.xml", e);
            }

            // This uses the same guard against nextSameName returning the current node as in
            // loadRegionSettings.
            while ((currentRegion != null) && (currentRegionPrevious != currentRegion)) {
                CountryEntry ce = new CountryEntry();
                // An entry missing @code or @name gets null for that field and is left out of the
                // matching map. A repeated code or name replaces the earlier entry, because
                // HashMap.put overwrites it.
                regionParameter = getRegionValue(currentRegion, "@code", null);
                ce.code = regionParameter;
                regionParameter = getRegionValue(currentRegion, "@name", null);
                ce.name = regionParameter;
                regionParameter = getRegionValue(currentRegion, "homeAuth", null);
                ce.homeAuthUrl = regionParameter;

                if (ce.code != null) {
                    LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion",
                            "+ Loaded region code: " + ce.code);
                    codes.put(ce.code, ce);
                }
                if (ce.name != null) {
                    LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion",
                            "+ Loaded region name: " + ce.name);
                    names.put(ce.name, ce);
                }
                currentRegionPrevious = currentRegion;
                currentRegion = currentRegion.nextSameName();
            }
        } catch (Exception e) {
            LogAdapter.errorWithException("MultiRegionProcessor - Controller processMultiRegion",
                    "Exception occured", e);
        } finally {
            LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion",
                    "Closing file asset multi_region.xml");
            // is stays null if opening the asset threw, which is why it is checked. A failing
            // close is only logged, so the method never throws.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogAdapter.debug("MultiRegionProcessor - Controller processMultiRegion",
                            e.toString());
                }
            }
        }
    }

    /**
     * Returns xml.get(elementName, defaultValue), or returns the original defaultValue and logs an
     * error if that call throws. Unlike getValueOrDefault, this method applies no check for an
     * empty value.
     */
    private static String getStringValue(Ssx.Xml xml, String elementName, String defaultValue) {
        try {
            defaultValue = xml.get(elementName, defaultValue);
        } catch (Exception e) {
            LogAdapter.error("MultiRegionProcessor", "Couldn't find element <" + elementName
                    + "> in multi_region.xml. Using default value: " + defaultValue);
        }
        return defaultValue;
    }

    /**
     * Returns the element text only when it is non-null and non-empty. Otherwise, or on any
     * exception, it returns defaultValue without logging. For example, an empty limitSize element
     * yields the default.
     */
    private static String getValueOrDefault(Ssx.Xml xml, String paramName, String defaultValue) {
        try {
            String s = xml.get(paramName);
            if (s != null && s.length() > 0) {
                return s;
            }
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    /**
     * Returns "true" only when the text is exactly the lowercase string "true". Any other text, a
     * missing element or an exception yields defaultValue.
     */
    private static String getTrueValue(Ssx.Xml xml, String paramName, String defaultValue) {
        try {
            String s = xml.get(paramName);
            if (s != null && s.length() > 0 && "true".equals(s)) {
                return s;
            }
        } catch (Exception ex) {
        }
        return defaultValue;
    }
}
