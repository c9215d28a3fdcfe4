/*
 * A checked exception for a failed activation that carries an ActivationResult and a numeric error
 * code, which callers read through getResult and getErrorCode.
 */
package com.draratro.drbd.reader.java.drm;

/**
 * Exception that gets thrown when an activation fails. 
 */
public final class ActivationException extends Exception {
    
    /**
     * These defaults stay when a constructor does not set them: UnknownError and code 0.
     */
    private ActivationResult result = ActivationResult.UnknownError;
    private int errorCode = 0;
    private String errorMessage = null;

    public ActivationException() {
        super();
    }

    public ActivationException(String detailMsg, ActivationResult result) {
        super(detailMsg);
        this.result = result;
    }
    
    public ActivationException(String detailMsg, ActivationResult result, int errorCode, String errorMessage) {
        super(detailMsg);
        this.result = result;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
    
    /**
     * Wrapping a cause keeps the UnknownError result and code 0.
     */
    public ActivationException(Throwable throwable) {
        super(throwable);
    }
    
    public final ActivationResult getResult() {
        return result;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
