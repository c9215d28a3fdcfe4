/*
 * Apache HttpClient SSL socket factory built from a trust store, plus one shared instance built
 * with a null trust store for the platform's certificates. getSocketFactory creates that instance
 * on its first call and returns the same one afterwards. The public constructor also allows
 * factories with their own trust store.
 */
package com.draratro.drbd.android.http.ssl.socket;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory for HTTPS connections that trusts the certificates of a given trust store.
 */
public class HttpsSocketFactory extends SSLSocketFactory {
    /**
     * Shared factory trusting the platform's certificates; built on first use.
     */
    private static HttpsSocketFactory defaultFactory = null;

    /**
     * @param truststore Trust store holding the trusted certificates; null for the platform's
     */
    public HttpsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
    }

    /**
     * @return the shared factory that trusts the platform's certificates
     */
    public static synchronized HttpsSocketFactory getSocketFactory() {
        // The null check runs under the class lock, so only one shared instance is ever built. Any
        // exception from construction becomes an AssertionError, so callers handle no checked
        // exceptions.
        if (defaultFactory == null) {
            try {
                defaultFactory = new HttpsSocketFactory(null);
            } catch (Exception e) {
                // Should Not Happen
                throw new AssertionError(e);
            }
        }
        return defaultFactory;
    }
}
