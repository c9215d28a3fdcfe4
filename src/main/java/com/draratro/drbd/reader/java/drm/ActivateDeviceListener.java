package com.draratro.drbd.reader.java.drm;

/**
 * Interface used for notifying caller that activation is complete.
 */
public interface ActivateDeviceListener {

    /**
     * Callback method, which gets invoked when an activation operation has completed.
     * @param activationResult the outcome of the activation.
     * @param errorCode an error code when one is available to be provided.
     */
	void onActivateDeviceComplete(ActivationResult activationResult, int errorCode);
	
}
