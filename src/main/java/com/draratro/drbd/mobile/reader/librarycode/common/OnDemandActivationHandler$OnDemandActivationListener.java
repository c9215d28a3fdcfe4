package com.draratro.drbd.mobile.reader.librarycode.common;

/**
 * Called with true after a successful activation or deactivation, and false on failure or cancel.
 */
public interface OnDemandActivationHandler$OnDemandActivationListener {
        /**
         * Called by OnDemandActivationHandler when an activation has been requested and
         * the device has been successfully activated or not
         *
         * @param result True if the activation was succesful, false otherwise
         */
        void onDemandActivationResult(boolean result);
    }
