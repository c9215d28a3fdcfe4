/*
 * Holds one process-wide SecureRandomProvider and forwards getSecureRandom requests to it.
 * setProvider must run first, because until then every request returns null.
 */
package com.draratro.drbd.java.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * <p>This class is a helper to get instance of secure random</p>
 * 
 */
public final class SecureRandomHolder {
    /**
     * Current secure random provider
     * If the secure random provider is not set by setProvider(), this value is null.
     */
    private static SecureRandomProvider provider = null;

    public static SecureRandom getSecureRandom(String algorithm)
        throws
            NoSuchAlgorithmException,
            NoSuchProviderException {
        SecureRandom sr = null;
        if (provider != null) {
            sr = provider.getSecureRandom(algorithm);
        }
        return sr;
    }

    public static void setProvider(SecureRandomProvider secureRandomProvider) {
        // Replaces any earlier provider, and later getSecureRandom calls use the new one.
        provider = secureRandomProvider;
    }
}
