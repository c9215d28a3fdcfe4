/*
 * Reads a device identifier from a plug-in of the platform DRM framework. It opens a
 * DrmManagerClient, finds the plug-in whose description matches, requests registration info for
 * that plug-in's first MIME type, and renders the returned bytes as lowercase hex. A lazily
 * created singleton gives access to it. The instance holds no state, and each call opens and
 * releases its own client.
 */
package com.draratro.drbd.android.drm;

import java.util.Collection;
import java.util.Iterator;

import android.content.Context;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmSupportInfo;

/**
 * Provides the unique ID that a DRM plug-in of the platform's DRM framework holds for this device.
 * 
 */
public final class DrmUidProvider {
    private static DrmUidProvider instance = null;

    private DrmUidProvider() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DrmUidProvider getInstance() {
        if (instance == null) {
            instance = new DrmUidProvider();
        }
        return instance;
    }

    /**
     * Asks the plug-in with the given description for its registration information, whose data
     * identifies the device.
     * 
     * @param context Context
     * @param pluginName Description of the DRM plug-in, e.g. "Marlin BB plug-in"
     * @return the ID as hexadecimal digits, or null when the plug-in is not installed or gives none
     */
    @SuppressWarnings("deprecation")
    public String getDrmUid(Context context, String pluginName) {
        DrmManagerClient client = new DrmManagerClient(context);
        try {
            Collection<DrmSupportInfo> infos = client.getAvailableDrmSupportInfo();
            if (infos == null) {
                return null;
            }
            for (DrmSupportInfo info : infos) {
                Iterator<String> mimeTypes = info.getMimeTypeIterator();
                // Only the first plug-in whose description matches and that lists at least one
                // MIME type is asked, and its first MIME type routes the request. A match that
                // returns no data ends the search with null; later plug-ins are not tried.
                if (pluginName.equals(info.getDescription()) && mimeTypes.hasNext()) {
                    DrmInfo drmInfo = client.acquireDrmInfo(
                            new DrmInfoRequest(DrmInfoRequest.TYPE_REGISTRATION_INFO, mimeTypes.next()));
                    if (drmInfo == null || drmInfo.getData() == null || drmInfo.getData().length == 0) {
                        return null;
                    }
                    StringBuilder uid = new StringBuilder();
                    for (byte b : drmInfo.getData()) {
                        // Masking with 0xFF stops negative bytes from sign-extending, and each
                        // byte yields exactly two digits: -1 gives "ff" and 10 gives "0a".
                        uid.append(String.format("%02x", b & 0xFF));
                    }
                    return uid.toString();
                }
            }
            return null;
        } finally {
            // Runs on every return path, including the early null returns, so the client is
            // released in every case.
            client.release();
        }
    }
}
