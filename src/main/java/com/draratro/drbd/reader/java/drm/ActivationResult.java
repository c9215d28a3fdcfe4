package com.draratro.drbd.reader.java.drm;

/**
 * Possible outcomes of an activation operation.
 */
public enum ActivationResult {

    /**
     * Success and no severe errors to report.
     */
    Success,
    
    /**
     * Some general exception occurred.
     */
    Exception,

    /**
     * No internet connection.
     */
    NoInternet,

    /**
     * System error (such as an unexpected exception)
     */
    SystemError,
    
    /**
     * Activation failed because the user has too many existing activations.
     */
    TooManyActivations,

    /**
     * Activation or deactivation failed because the user did not authenticate.
     */
    AuthFailed,
    
    /**
     * Clock needs to be corrected.
     */
    ClockError,
    
    /**
     * Some other non-general error occurred.
     */
    OtherError,
    
    /**
     * The error that occurred cannot be determined.
     */
    UnknownError;
}
