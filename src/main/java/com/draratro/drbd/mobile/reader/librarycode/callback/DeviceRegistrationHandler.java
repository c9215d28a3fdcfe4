/*
 * Deactivates the device's DRM license and reports the outcome through the DeactivationNotifier
 * given as the task's payload. An ActivationException from deactivate gives the reported result
 * and error code. Any other exception is logged and, if the notifier was already obtained,
 * reported as an Exception result with code 0.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.drm.ActivatorFactory;
import com.draratro.drbd.reader.drm.DeactivationNotifier;
import com.draratro.drbd.reader.java.drm.ActivationException;
import com.draratro.drbd.reader.java.drm.ActivationResult;
import com.draratro.drbd.reader.java.drm.LicenseService;
import com.draratro.drbd.reading2.android.ReadingConfig;

public class DeviceRegistrationHandler {
    private static final String TAG = DeviceRegistrationHandler.class.getSimpleName();

    public DeviceRegistrationHandler(ExternalTask task) {
        DeactivationNotifier deactivationNotifier = null;
        try {
            deactivationNotifier = (DeactivationNotifier) task.getPayload();
        	LicenseService activator = ActivatorFactory.createActivator();
			ActivationResult result = ActivationResult.Success;
            int errorCode = 0;

            try {
				activator.deactivate();
			} catch(ActivationException e) {
    			result = e.getResult();
    			errorCode = e.getErrorCode();
            }
            // Device info is reloaded before completion is posted, whether deactivate succeeded or
            // threw an ActivationException.
            ReadingConfig.reloadDeviceInfo();
            deactivationNotifier.postDeactivateComplete(result, errorCode);

        } catch (Exception e) {
        	LogAdapter.errorWithException(TAG, "Exception: " + e.toString(), e);
        	// The notifier is null when the failure came before it was taken from the payload;
        	// then no completion is posted.
        	if (deactivationNotifier != null) {
        		deactivationNotifier.postDeactivateComplete(ActivationResult.Exception, 0);
        	}
        }
    }
}
