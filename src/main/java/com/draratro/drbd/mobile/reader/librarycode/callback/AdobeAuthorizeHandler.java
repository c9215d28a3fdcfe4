/*
 * Runs a DRM activation using credentials from the task's payload, and reports the result back
 * through that payload. The payload is cast to an ActivationNotifier. Its activation id and alias
 * fill the username and password entries of the map passed to a new LicenseService. An
 * ActivationException gives the result and error code to report. Any other failure is logged and
 * reported as an Exception result with code 0.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.drm.ActivationNotifier;
import com.draratro.drbd.reader.drm.ActivatorFactory;
import com.draratro.drbd.reader.java.drm.ActivationException;
import com.draratro.drbd.reader.java.drm.ActivationResult;
import com.draratro.drbd.reader.java.drm.LicenseService;
import com.draratro.drbd.reading2.android.ReadingConfig;

import java.util.HashMap;

public class AdobeAuthorizeHandler {
    private static final String TAG = AdobeAuthorizeHandler.class.getSimpleName();

    public AdobeAuthorizeHandler(ExternalTask task) {
        ActivationNotifier activationNotifier = null;
        try {
            activationNotifier = (ActivationNotifier) task.getPayload();
        	LicenseService activator = ActivatorFactory.createActivator();
			ActivationResult result = ActivationResult.Success;
            int errorCode = 0;

            HashMap info = new HashMap();
            info.put("adobeUserName",activationNotifier.getActivationId());
            info.put("adobePassword",activationNotifier.getActivationAlias());

        	try {
                activator.activate(info);
            } catch(ActivationException e) {
    			result = e.getResult();
    			errorCode = e.getErrorCode();
            }
            // Device info is reloaded before completion is posted, whether activate succeeded or
            // threw an ActivationException.
            ReadingConfig.reloadDeviceInfo();
            activationNotifier.postActivateComplete(result, errorCode);

        } catch (Exception e) {
        	LogAdapter.errorWithException(TAG, "Exception: " + e.toString(), e);
        	// The notifier is null when the failure came before it was taken from the payload;
        	// then no completion is posted.
        	if (activationNotifier != null) {
        		activationNotifier.postActivateComplete(ActivationResult.Exception, 0);
        	}
        }
    }
}
