/*
 * Holds the reader's process-wide configuration in static state. A static block loads native
 * libraries when the class is first initialized. initialize records the app, temp, document and
 * font paths and the device ID, and for mobile devices writes them as keys into the env store. The
 * font path getters and setters read and write named keys in that same store. initialize must run
 * before hasValidActivation, which otherwise throws. That method, initialize and reloadDeviceInfo
 * all hold the shared CommonLock.instance monitor while they read or change the initialization
 * flags.
 */
package com.draratro.drbd.reading2.android;

import android.content.Context;

import com.draratro.drbd.reading2.android.ReadingEnums.DRMType;
import com.draratro.drbd.reading2.android.legacy.CommonLock;
import com.draratro.drbd.reading2.android.legacy.Errors$CoreException;
import com.draratro.drbd.reading2.android.utils.Logger;

import org.zennevex.core.drm.Idrm;
import org.zennevex.core.drm.drm_creator;
import org.zennevex.core.utility.android_device_info;
import org.zennevex.core.utility.env;

public final class ReadingConfig {
    private static final String TAG = ReadingConfig.class.getName();

    static {

        // The libraries load in the order listed. If one fails with UnsatisfiedLinkError, the rest
        // of this group is skipped and the error is swallowed, so class initialization still
        // completes.
        try {
            System.loadLibrary("log");
            System.loadLibrary("png");
            System.loadLibrary("fsk");
            System.loadLibrary("ft2");
            System.loadLibrary("otf");
            System.loadLibrary("ttfdisp");
            System.loadLibrary("dotbook");
            System.loadLibrary("dotbook2");
        } catch (UnsatisfiedLinkError e) {
            // ignore
        }

        // This library is loaded in its own try block, so its failure neither stops nor is stopped
        // by the group above.
        try {
            System.loadLibrary("gnustl_shared");
        } catch (UnsatisfiedLinkError e) {
           //ignore
        }

    }

    // Constant properties
    private static final String chineseSimplifiedFontPath = "chinese_simplified_font_path";
    /**
     * These are the keys under which font file paths are stored in env. The Japanese setters write
     * both the Epub and the Pdf key, while the matching getters read only the Epub key.
     */
    private static final String chineseTraditionalFontPath = "chinese_traditional_font_path";
    private static final String japaneseGothicFontPathEpub = "japanese_epub_gothic_font_path";
    private static final String japaneseGothicFontPathPdf = "japanese_pdf_font_path";
    private static final String japaneseMinchoFontPathEpub = "japanese_epub_mincho_font_path";
    private static final String japaneseMinchoFontPathPdf = "japanese_font_path";
    private static final String koreanFontPath = "korean_font_path";
    private static final String monospaceBoldFontPath = "monospace_bold_font_path";
    private static final String monospaceBoldObliqueFontPath = "monospace_bold_oblique_font_path";
    private static final String monospaceObliqueFontPath = "monospace_oblique_font_path";
    private static final String monospaceRegularFontPath = "monospace_regular_font_path";
    private static final String sansSerifBoldFontPath = "sans_serif_bold_font_path";
    private static final String sansSerifBoldItalicFontPath = "sans_serif_bold_italic_font_path";
    private static final String sansSerifItalicFontPath = "sans_serif_italic_font_path";
    private static final String sansSerifRegularFontPath = "sans_serif_regular_font_path";
    private static final String serifBoldFontPath = "serif_bold_font_path";
    private static final String serifBoldItalicFontPath = "serif_bold_italic_font_path";
    private static final String serifItalicFontPath = "serif_italic_font_path";
    private static final String serifRegularFontPath = "serif_regular_font_path";
    private static final String symbolFontPath = "symbol_font_path";
    // End of constant properties

    private static String appPath;
    /**
     * These hold the last values accepted by initialize. It compares appPath, tempPath, docFolder
     * and deviceId against them to decide whether to rerun the core setup.
     */
    private static String docFolder;
    private static String fontFolder;
    private static String deviceId = null;

    private static boolean mobileDevice = false;
    /**
     * Set true by every initialize call, even when the core setup is skipped.
     */
    private static boolean initialized = false;
    /**
     * Set true only after the core setup block has run; hasValidActivation and reloadDeviceInfo
     * check it before doing any work.
     */
    private static boolean coreInitialized = false;
    private static String tempPath;
    /**
     * Read and written only through isLoggingEnabled and setLoggingEnabled. initialize configures
     * Logger directly and leaves this flag alone.
     */
    private static boolean loggingEnabled = false;

    public static String getChineseSimplifiedFontPath() {
        return env.get(chineseSimplifiedFontPath);
    }

    public static String getChineseTraditionalFontPath() {
        return env.get(chineseTraditionalFontPath);
    }

    public static String getFontFolder() {
        return fontFolder;
    }

    public static String getJapaneseGothicFontPath() {
        // Reads only the Epub key, although setJapaneseGothicFontPath also writes the same path to
        // the Pdf key.
        return env.get(japaneseGothicFontPathEpub);
    }

    public static String getJapaneseMinchoFontPath() {
        return env.get(japaneseMinchoFontPathEpub);
    }

    public static String getKoreanFontPath() {
        return env.get(koreanFontPath);
    }

    public static String getMonospaceBoldFontPath() {
        return env.get(monospaceBoldFontPath);
    }

    public static String getMonospaceBoldObliqueFontPath() {
        return env.get(monospaceBoldObliqueFontPath);
    }

    public static String getMonospaceObliqueFontPath() {
        return env.get(monospaceObliqueFontPath);
    }

    public static String getMonospaceRegularFontPath() {
        return env.get(monospaceRegularFontPath);
    }

    public static String getSansSerifBoldFontPath() {
        return env.get(sansSerifBoldFontPath);
    }

    public static String getSansSerifBoldItalicFontPath() {
        return env.get(sansSerifBoldItalicFontPath);
    }

    public static String getSansSerifItalicFontPath() {
        return env.get(sansSerifItalicFontPath);
    }

    public static String getSansSerifRegularFontPath() {
        return env.get(sansSerifRegularFontPath);
    }

    public static String getSerifBoldFontPath() {
        return env.get(serifBoldFontPath);
    }

    public static String getSerifBoldItalicFontPath() {
        return env.get(serifBoldItalicFontPath);
    }

    public static String getSerifItalicFontPath() {
        return env.get(serifItalicFontPath);
    }

    public static String getSerifRegularFontPath() {
        return env.get(serifRegularFontPath);
    }

    public static String getSymbolFontPath() {
        return env.get(symbolFontPath);
    }

    /**
     * For Marlin the result is true once the two initialization checks pass. For ACS4 it is true
     * only if the DRM instance reports at least one authorization. All checks run under
     * CommonLock.instance, so initialize cannot change the flags mid-check.
     */
    public static boolean hasValidActivation(DRMType drmType) throws Errors$CoreException {
        boolean ret = true;
        synchronized (CommonLock.instance) {
            if (!coreInitialized) {
                // Thrown until initialize has run its core setup at least once.
                throw new Errors$CoreException(0,
                        "Cannot use hasValidActivation until ReadingConfig.initialize has been called");
            }

            if (!android_device_info.is_rmsdk_device_initialized()) {
                throw new Errors$CoreException(
                        0, "RMSDK is not properly initialized, the initialization paths were likely invalid");
            }

            // For ACS4, an Idrm instance is created for the ACS4 mime type and asked for its
            // authorization count with a null argument. The instance is released before the method
            // returns, and a count of 0 gives false.
            if (drmType == DRMType.ACS4) {
                Idrm drm = drm_creator.instance().create_drm(drmType.getMimeType());

                if (drm != null) {
                    ret = drm.count_authorization(null) > 0;

                    drm.release();
                } else {
                    throw new Errors$CoreException(0, "Unable to get drm instance");
                }
            } else if (drmType != DRMType.Marlin) {
                throw new Errors$CoreException(0, "Invalid drm type");
            }
        }
        return ret;
    }

    
    /**
     * Records the configuration and, when needed, reruns the core setup. appPath, tempPath and
     * docFolder must be non-null, since equals is called on them. Logger's logging is switched on
     * according to whether the app is debuggable, before the lock is taken.
     */
    public static void initialize(final Context applicationContext, final boolean isMobileDevice, final String appPath, final String tempPath, 
    		final String docFolder, final String fontFolder, final String deviceId) {
   
    	Logger.setLoggingEnabled(Utility.isDebuggable(applicationContext));
    	
    	synchronized (CommonLock.instance) {
            Logger.v(TAG,"initPaths(" + isMobileDevice + ", " + appPath + ", " + tempPath + ")");

            // mobileDevice and initialized are updated on every call. The paths and device ID
            // below are replaced only when the core setup reruns.
            mobileDevice = isMobileDevice;
            
            initialized = true;

            // The setup reruns on the first call, when appPath, tempPath, docFolder or deviceId
            // differs from the stored value, and whenever deviceId is null. A change to fontFolder
            // alone does not rerun it and keeps the old fontFolder. Example: a second call with
            // the same three paths and device ID "abc" skips this block.
            if (!coreInitialized
                || !appPath.equals(ReadingConfig.appPath)
                || !tempPath.equals(ReadingConfig.tempPath)
                || !docFolder.equals(ReadingConfig.docFolder) 
                || deviceId == null || !deviceId.equals(ReadingConfig.deviceId)) {
                ReadingConfig.appPath = appPath;
                ReadingConfig.tempPath = tempPath;
                ReadingConfig.docFolder = docFolder;
                ReadingConfig.fontFolder = fontFolder;
                ReadingConfig.deviceId = deviceId;
              
                // Copies of the arguments for the setup block below. The same lock is taken again,
                // which a Java monitor allows re-entrantly on the same thread.
                final boolean localmobileDevice = mobileDevice;
                final String localappPath = appPath;
                final String localtempPath = tempPath;
                final String localdocFolder = docFolder;
                final String localfontFolder = fontFolder;
                final String localdeviceID = deviceId;

                synchronized (CommonLock.instance) {
                    Logger.d(TAG,"ReadingConfig.initCore called.");

                    // Tell dotbook that we are a mobile device
                    if (localmobileDevice) {
                        env.set("ADOBE_DE_MOBILE", "1");
                        env.set("ADEPT_DEVICE_TYPE", "mobile");

                        // Sets some Linux-specific environment variables
                        env.set("HOME", localappPath + "/adobe");
                        env.set("APP_PATH", localappPath);
                        env.set("TEMP", localtempPath);

                        // Set document folder
                        env.set("ADOBE_DE_DOC_FOLDER", localdocFolder);

                        // Set font folder
                        env.set("ADOBE_DE_FONT_FOLDER", localfontFolder);

                        // Set a large max_opf_filesize
                        env.set("max_opf_filesize", "3000000");

                        // Set device ID
                        if (localdeviceID != null && localdeviceID.length() > 0) {
                            env.set("READER_DEVICE_ID", localdeviceID);
                        }

                        // Debugging code used to print out environment variables being set.
                        Logger.v(TAG+" initCore","HOME:" + env.get("HOME"));
                        Logger.v(TAG+" initCore","FONT:" + env.get("ADOBE_DE_FONT_FOLDER"));
                    }
                }

                // The flag is set only after all env keys are written, so hasValidActivation and
                // reloadDeviceInfo act only after setup has finished.
                coreInitialized = true;
                Logger.v(TAG,"initPaths(" + isMobileDevice + ", " + appPath + ", " + tempPath + ") done");
            }
        }

    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Does nothing until the core setup has run. After that, it asks android_device_info to reload
     * the device info while holding the shared lock.
     */
    public static void reloadDeviceInfo() {
        synchronized (CommonLock.instance) {
            if (coreInitialized) {
                android_device_info.reload_rmsdk_device_info();
            }
        }
    }

    /**
     * Writes only the APP_PATH key. The stored appPath field is unchanged, so a later initialize
     * call still compares against the path it last accepted.
     */
    public static void setAppPath(String path) {
        env.set("APP_PATH", path);
    }

    public static void setChineseSimplifiedFontPath(String path) {
        env.set(chineseSimplifiedFontPath, path);
    }

    public static void setChineseTraditionalFontPath(String path) {
        env.set(chineseTraditionalFontPath, path);
    }

    /**
     * Writes the same path to both the Epub and the Pdf Japanese Gothic keys;
     * getJapaneseGothicFontPath reads back only the Epub key.
     */
    public static void setJapaneseGothicFontPath(String path) {
        env.set(japaneseGothicFontPathEpub, path);
        env.set(japaneseGothicFontPathPdf, path);
    }

    /**
     * Writes the same path to both the Epub and the Pdf Japanese Mincho keys;
     * getJapaneseMinchoFontPath reads back only the Epub key.
     */
    public static void setJapaneseMinchoFontPath(String path) {
        env.set(japaneseMinchoFontPathEpub, path);
        env.set(japaneseMinchoFontPathPdf, path);
    }

    public static void setKoreanFontPath(String path) {
        env.set(koreanFontPath, path);
    }

    /**
     * Changes only the flag returned by isLoggingEnabled; Logger's own setting is not touched
     * here.
     */
    public static void setLoggingEnabled(final boolean loggingEnabled) {
        ReadingConfig.loggingEnabled = loggingEnabled;
    }

    public static void setMonospaceBoldFontPath(String path) {
        env.set(monospaceBoldFontPath, path);
    }

    public static void setMonospaceBoldObliqueFontPath(String path) {
        env.set(monospaceBoldObliqueFontPath, path);
    }

    public static void setMonospaceObliqueFontPath(String path) {
        env.set(monospaceObliqueFontPath, path);
    }

    public static void setMonospaceRegularFontPath(String path) {
        env.set(monospaceRegularFontPath, path);
    }

    public static void setSansSerifBoldFontPath(String path) {
        env.set(sansSerifBoldFontPath, path);
    }

    public static void setSansSerifBoldItalicFontPath(String path) {
        env.set(sansSerifBoldItalicFontPath, path);
    }

    public static void setSansSerifItalicFontPath(String path) {
        env.set(sansSerifItalicFontPath, path);
    }

    public static void setSansSerifRegularFontPath(String path) {
        env.set(sansSerifRegularFontPath, path);
    }

    public static void setSerifBoldFontPath(String path) {
        env.set(serifBoldFontPath, path);
    }

    public static void setSerifBoldItalicFontPath(String path) {
        env.set(serifBoldItalicFontPath, path);
    }

    public static void setSerifItalicFontPath(String path) {
        env.set(serifItalicFontPath, path);
    }

    public static void setSerifRegularFontPath(String path) {
        env.set(serifRegularFontPath, path);
    }

    public static void setSymbolFontPath(String path) {
        env.set(symbolFontPath, path);
    }
}
