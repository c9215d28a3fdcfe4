/*
 * Delivers an authentication outcome to an AuthenticationListener when a Handler runs it. It reads
 * the service's state at that moment, not when it was posted.
 */
package com.draratro.drbd.mobile.reader.librarycode.callback;

import java.util.HashMap;

import com.draratro.drbd.reader.activation.ActivationStatus;
import com.draratro.drbd.reader.activation2.ActivationService;

final class AuthenticationResultRunnable implements Runnable {
    final ActivationService authenticator;
    final AuthenticationListener listener;
    final boolean success;

    AuthenticationResultRunnable(final ActivationService authenticator, final AuthenticationListener listener, final boolean success) {
        this.authenticator = authenticator;
        this.listener = listener;
        this.success = success;
    }

    @Override
    public final void run() {
        final String userName = this.authenticator.getUserName();
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        final ActivationStatus lastStatus = this.authenticator.getLastStatus();
        // returnedData holds the service's user name under adobeUserName only when the last status
        // is NeedAdobeIdPw; otherwise the listener gets an empty map.
        if (lastStatus == ActivationStatus.NeedAdobeIdPw) {
            hashMap.put("adobeUserName", userName);
        }
        // success is passed as the listener's isLoggedIn argument.
        this.listener.onAuthenticationResult(lastStatus, this.authenticator.getErrorType(), this.authenticator.getStoreId(), this.success, this.authenticator.getErrorCount(), hashMap);
    }
}
