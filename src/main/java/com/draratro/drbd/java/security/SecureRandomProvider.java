package com.draratro.drbd.java.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

/**
 * <p>This class provide secure random instance</p>
 * 
 */
public interface SecureRandomProvider {
    /**
     * Gets secure random
     * 
     * @param algorithm algorithm used to generate random number
     * @return secure random instance  
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    SecureRandom getSecureRandom(String algorithm)
        throws
            NoSuchAlgorithmException,
            NoSuchProviderException;
}
