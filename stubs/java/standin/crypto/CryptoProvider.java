/*
 * Stand-in for the Android platform's "Crypto" security provider, which this host's JVM lacks and
 * which SecureRandomFactory asks for by name. It offers SHA1PRNG only, handed on to the JDK's own
 * SHA1PRNG (provider "SUN"). It is registered for the whole JVM, as the platform registered its
 * providers, by the security properties file stubs/crypto.security (see the pom's argLine).
 */
package standin.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public CryptoProvider() {
        super("Crypto", "1.0", "SHA1PRNG of the JDK under the platform's provider name");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    /** The JDK's SHA1PRNG, seeded and read through this provider. */
    public static final class Sha1Prng extends SecureRandomSpi {

        private static final long serialVersionUID = 1L;

        private final SecureRandom jdk;

        public Sha1Prng() throws NoSuchAlgorithmException, NoSuchProviderException {
            jdk = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            jdk.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            jdk.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return jdk.generateSeed(numBytes);
        }
    }
}
