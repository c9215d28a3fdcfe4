/*
 * Keeps one process-wide static list of AuthInfo entries that every caller shares. initialize
 * stores the caller's own list object, not a copy, so getPendingDownloads hands back that same
 * list and changes made through it show up here. setBookAsDownloaded sets signedIn on entries
 * whose deviceId matches, removePendingDownload deletes them, and clearPendingDownloads drops the
 * list. None of the methods synchronize.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import java.util.ArrayList;

public final class MbbsDataManager {

    private static ArrayList entries = null;
    
    public static ArrayList getPendingDownloads() {
        return entries;
    }

    public static void setBookAsDownloaded(String deviceId) {
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                AuthInfo entry = (AuthInfo)entries.get(i);
                if (entry.deviceId.equals(deviceId)) {
                    entry.signedIn = true;
                }
            }
        }
    }

    /**
     * A null or empty list is ignored and the old entries stay; only clearPendingDownloads resets them.
     */
    public static void initialize(ArrayList adeptEntries) {
        if (adeptEntries != null && adeptEntries.size() > 0) {
            entries = adeptEntries;
        }
    }
    
    public static void clearPendingDownloads() {
        entries = null;
    }

    public static void removePendingDownload(String deviceId) {
        if (entries != null) {
            // Walking from the end means removing index i does not shift the entries still to be
            // checked, so every matching entry is removed.
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (deviceId.equals(((AuthInfo)entries.get(i)).deviceId)) {
                    entries.remove(i);
                }
            }
        }
    }
}
