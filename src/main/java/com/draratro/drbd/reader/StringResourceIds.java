/*
 * Gathers the ids of the strings used for download states, prompts and errors, each copied from
 * the library's R class under the same name.
 */
package com.draratro.drbd.reader;

import com.draratro.drbd.mobile.reader.librarycode.R;

/**
 * Strings the reader service shows; each constant is the R id of the string of the same name.
 */
public final class StringResourceIds {
    /**
     * Each value is an int resource id, not text; a Context or Resources turns it into the string,
     * so the text follows the device locale.
     */
    public static final int cancelDownloadPrompt = R.string.cancelDownloadPrompt;
    public static final int downloadCanceled = R.string.downloadCanceled;
    public static final int downloadComplete = R.string.downloadComplete;
    public static final int downloadFailed = R.string.downloadFailed;
    public static final int downloading = R.string.downloading;
    public static final int downloadPending = R.string.downloadPending;
    public static final int invalidHost = R.string.invalidHost;
    public static final int progressHint = R.string.progressHint;
    public static final int sample = R.string.sample;
    public static final int sendError = R.string.sendError;
    public static final int serverError = R.string.serverError;
    public static final int storageError = R.string.storageError;
    public static final int STR_NONE = R.string.STR_NONE;
}
