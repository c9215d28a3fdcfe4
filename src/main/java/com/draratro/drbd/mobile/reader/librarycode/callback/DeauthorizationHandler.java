/*
 * Deauthorizes the device with the store and reports the outcome through the payload's handler. On
 * Marlin DRM the session is asked to deactivate, with four credential entries copied from the
 * DownloadConfig payload. On any other DRM the session's status check is used instead. Success
 * clears local config and database and reports error code -1. Any other status, or an exception,
 * keeps local data, reports an error code and passes the session's error details to
 * ErrorActionHandler.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.mobile.reader.librarycode.util.DeauthUtil;
import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.StoreOpsFactory;
import com.draratro.drbd.reader.activation2.ActivationService;
import com.draratro.drbd.reader.java.drm.DrmManager;
import com.draratro.drbd.reader.java.drm.DrmType;
import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.HashMap;

/**
 * Deauthorizes the device at the store and, on success, clears local data.
 */
public class DeauthorizationHandler {

    private final String logTag = DeauthorizationHandler.class.getSimpleName();

    public DeauthorizationHandler(ExternalTask task) {
        ActivationService session = StoreOpsFactory.create();
        DownloadConfig dlConfig = (DownloadConfig) task.getPayload();

        ActivationStatus isDeauth = ActivationStatus.UnknownError;
        if(DrmManager.getInstance().getDrmType() == DrmType.MARLIN) {
            // With no payload the map stays empty, and deactivate is still called with it.
            HashMap info = new HashMap();  
            if(dlConfig != null) {
                info.put("eBSUserName",dlConfig.actionTokenUrl);
                info.put("eBSPassword",dlConfig.downloadUrl);
                info.put("adobeUserName",dlConfig.serviceId);
                info.put("adobePassword",dlConfig.accessToken);
            }
            try {
                isDeauth = session.deactivate(info);
            } catch (Exception e) {
                // nothing to recover from
            }
        }
        else {
            try {
                isDeauth = session.checkStatus();
            } catch (Exception e) {
                // nothing to recover from
            }
        }
        // A null status from either call is treated like a thrown exception, as UnknownError.
        if (isDeauth == null) {
            isDeauth = ActivationStatus.UnknownError;
        }
        LogAdapter.verbose(logTag, "handleDeAuthorization: isDeauth: "+isDeauth);

        boolean removeLocalData = false;
        int errorCode = 0;
        if (isDeauth == ActivationStatus.AllGood) {
            removeLocalData = true;
            // The dialog gets success as -1 together with removeLocalData set to true.
            errorCode = -1;
        } else {
            // With no recorded session status the fixed code -50508 is sent; otherwise the
            // session's error count is used as the code.
            if (session.getLastStatus() == null) {
                errorCode = -50508;
            } else {
                errorCode = session.getErrorCount();
            }
            removeLocalData = false;
            // A failing error report is ignored, so the result is still posted below.
            try {
                ErrorActionHandler errorHandler = new ErrorActionHandler();
			    errorHandler.reportAction(session.getErrorCount(), session.getLastStatus(), session.getErrorType(),
				    session.getStoreId());
            } catch (Exception e) {
                // nothing to recover from
            }
        }
        if (removeLocalData){
            DeauthUtil.resetConfigAndDatabase();
        }

        if(dlConfig != null) {
            if (dlConfig.handler != null) {
                dlConfig.handler.post(new DeauthResultRunnable(this, removeLocalData, errorCode));
            }
        }
    }
}
