package com.draratro.drbd.mobile.reader.librarycode;

import com.draratro.drbd.reader.android.support.StorageUtils;

/**
 * Shared constants.
 */
public final class ReaderConstants {
    /** Preload directory path with a trailing separator */
    public final static String storagePath = StorageUtils.getPreloadDir() + "/";

    /** An array of supported languages */
    public static final String[] supportedLanguages = new String[] { "en", "ja", "zh", "pt",
        "de", "fr", "it", "nl", "es", "ru" };
}
