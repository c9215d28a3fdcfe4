package com.draratro.drbd.reader.java.app;

import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.store.ReaderStore;
import com.draratro.drbd.reader.java.store.RegionInfo;

/**
 * Provides applications access to initialization and info about the app. 
 */
public class ReaderAppInfo {

    // General info related to the reader
    private static ReaderStore readerStore = null;
    private static String packageName = null;
    private static boolean initialized = false;

    /**
     * Return the package name for this reader.
     * @return this reader's package name.
     */
    public static String getPackageName() {
        // Reads take the same class lock as initialize(), so a caller never sees packageName
        // before initialized is set to true.
        synchronized (ReaderAppInfo.class) {
            if (initialized == false) {
                throw new RuntimeException("ReaderAppInfo.initialize() has not been called.");
            }
            
            return packageName;
        }
    }
    
    /**
     * Return the general information related to this reader.
     * @return an instance of RegionInfo.
     */
    public static RegionInfo getReaderStoreInfo() {
        // Returns the ReaderStore chosen in initialize(). Through the RegionInfo type, callers see
        // only the region checks and not the DRM getters.
        synchronized (ReaderAppInfo.class) {
            if (initialized == false) {
                throw new RuntimeException("ReaderAppInfo.initialize() has not been called.");
            }
            
            return readerStore;
        }
    }
    
    /**
     * Initialize the general reader info.
     * @param packageName - the app package name.
     * @param parentRegion - The Sony region.
     */
    public static void initialize(String packageName, String parentRegion) {
        synchronized(ReaderAppInfo.class) {
            ReaderAppInfo.packageName = packageName;

            // The package suffix is checked before parentRegion, so a ".jp" or ".ja" package
            // ignores the region. packageName is stored first, so a null name or a rejected region
            // leaves the field set while initialized stays false.
            if (ReaderAppInfo.packageName.endsWith(".jp")) {
                ReaderAppInfo.readerStore = ReaderStore.JAPAN_ONLINE;
            } else if (ReaderAppInfo.packageName.endsWith(".ja")) {
                ReaderAppInfo.readerStore = ReaderStore.JAPAN_OFFLINE;
            } else if (ReaderStore.EU.name().equals(parentRegion)) {
                ReaderAppInfo.readerStore = ReaderStore.EU;
            } else if (ReaderStore.USCA.name().equals(parentRegion)) {
                ReaderAppInfo.readerStore = ReaderStore.USCA;
            } else if (parentRegion == null || parentRegion.length() == 0) {
                ReaderAppInfo.readerStore = ReaderStore.NONE; 
            } else {
                throw new RuntimeException(
                        "Cannot determine ReaderStoreEnum value. " +
                                "[packageName=\"" + packageName + "\", parentRegion=\"" + parentRegion + "\"]");
            }
            
            // DrmManager keeps only its first initialization. A second call here can change
            // readerStore but not the DRM type or Marlin mode.
            DrmManager.getInstance().initialize(ReaderAppInfo.readerStore);
            // Set last, so the getters keep throwing if any step above threw.
            ReaderAppInfo.initialized = true;
        }
    }
    
    /**
     * Find out if package name is in japan.
     * @param packageName is app package name
     * @return true if package name is in japan, else false.
     */
    public static boolean isJapanPackage(String packageName) {
        // Uses the same suffixes as initialize(). A null name throws NullPointerException.
        return  packageName.endsWith(".jp") || packageName.endsWith(".ja");
    }
}
