/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK, which no registry
 * serves: the error a sign-in dialog reports. Only what the app uses.
 */
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(final String message) {
        super(message);
    }
}
