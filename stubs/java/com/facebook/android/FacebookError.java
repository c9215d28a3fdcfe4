/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK, which no registry
 * serves: an error answered by the service. Only the members the app calls.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    private final String errorType;

    public FacebookError(final String message, final String type, final int code) {
        super(message);
        errorType = type;
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }
}
