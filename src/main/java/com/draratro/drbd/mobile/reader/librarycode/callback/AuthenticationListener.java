/*
 * Single callback for an authentication outcome; AuthenticationResultRunnable calls it on the
 * Handler's thread with the service's last state.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import java.util.HashMap;

import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation.AdobeErrorType;

public interface AuthenticationListener {
    void onAuthenticationResult(ActivationStatus status, AdobeErrorType errorType, String storeId, boolean isLoggedIn, int errorCount, HashMap returnedData);
}
