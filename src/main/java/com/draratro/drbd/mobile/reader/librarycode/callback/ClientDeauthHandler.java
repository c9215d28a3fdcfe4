/*
 * Signs the user out on this device without contacting the store. It resets local config and the
 * database, removes the NP home directory as well on Marlin DRM, and forces a logout. Then, if the
 * payload and its handler both exist, it posts a ClientDeauthResultRunnable to that handler so the
 * result is delivered on that handler's thread.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.device.SessionManager;
import com.draratro.drbd.mobile.reader.librarycode.util.DeauthUtil;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;

/**
 * Deauthorizes the user on this client only: clears local data and logs out.
 */
public final class ClientDeauthHandler {

    public ClientDeauthHandler(ExternalTask task) {

        DeauthUtil.resetConfigAndDatabase();
        if(DrmManager.getInstance().getDrmType() == DrmType.MARLIN) {
            DeauthUtil.deleteNpHomeDirectory();
        }
        SessionManager.forceLogout();

        DownloadConfig dlConfig = (DownloadConfig) task.getPayload();
        if(dlConfig != null) {
            if (dlConfig.handler != null) {
                dlConfig.handler.post(new ClientDeauthResultRunnable(this));
            }
        }
    }
}
