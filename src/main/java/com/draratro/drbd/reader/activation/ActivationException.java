/*
 * Checked exception that carries an activation status and a numeric error code alongside the usual
 * message and cause, so callers can tell activation failures apart without parsing the message.
 */
package com.draratro.drbd.reader.activation;

public final class ActivationException extends Exception {
    private ActivationStatus status;
    private AdobeErrorType errorType;
    private int errorCode;

    /**
     * With no arguments, the status reads back as UnknownError and the code as 0.
     */
    public ActivationException() {
        status = ActivationStatus.UnknownError;
        errorType = AdobeErrorType.NothingToSeeMoveAlong;
        errorCode = 0;
    }

    public ActivationException(String message, Throwable cause, ActivationStatus activationStatus, int code) {
        super(message, cause);
        status = ActivationStatus.UnknownError;
        errorType = AdobeErrorType.NothingToSeeMoveAlong;
        errorCode = 0;
        // The defaults set just above are overwritten here by the caller's values, so passing a
        // null status makes getStatus return null.
        status = activationStatus;
        errorCode = code;
    }

    public final ActivationStatus getStatus() {
        return status;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
