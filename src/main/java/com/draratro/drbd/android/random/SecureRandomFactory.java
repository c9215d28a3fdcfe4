package com.draratro.drbd.android.random;

import android.os.Build;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import com.draratro.drbd.java.security.SecureRandomProvider;

/**
 * Creates an instance of the SecureRandom class according to the runtime environment.
 * 
 * <p>
 * For runtime environment with Application Programming Interface(API) Level less than 17
 * (Android 4.1 and earlier), an instance of SecureRandom class is created by using following code:
 * 
 * <pre>
 *      // This throws NoSuchAlgorithmException, NoSuchProviderException
 *      return SecureRandom.getInstance(algorithm);
 * </pre>
 * 
 * <p>
 * For runtime environment with API Level is >= 17 (Android 4.2 or later),
 * an instance of SecureRandom class is created by using following code:
 * 
 * <pre> 
 *      // This throws NoSuchAlgorithmException, NoSuchProviderException
 *      return SecureRandom.getInstance(algorithm, "Crypto");
 * </pre>
 * 
 * @see SecureRandom
 */
public final class SecureRandomFactory implements SecureRandomProvider {
    /**
     * {@inheritDoc}
     * 
     * Please refer to the Javadoc of this class how an instance is instantiated.
     */
    @Override
    public SecureRandom getSecureRandom(final String algorithm)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // The "Crypto" provider is requested explicitly on API level 17 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Throws NoSuchProviderException if the provider is absent; no fallback to the default
            // provider is attempted here.
            return SecureRandom.getInstance(algorithm, "Crypto");
        } else {
            // The platform picks the first provider, in preference order, that supports the
            // algorithm.
            return SecureRandom.getInstance(algorithm);
        }
    }
}
