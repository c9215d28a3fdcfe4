package com.draratro.drbd.reader.java.drm;

/**
 * Interface used for notifying caller that deactivation is complete.
 */
public interface DeactivateDeviceListener {

    /**
     * Callback method, which gets invoked when a deactivation operation has completed.
     * @param activationResult the outcome of the deactivation.
     * @param errorCode an error code when one is available to be provided.
     * 
     */
	void onDeactivateDeviceComplete(ActivationResult activationResult,  int errorCode);
	
}
