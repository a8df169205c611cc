package com.zalnezo.wallite.client.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * The SecureRandom that SSLUtils registers as "simple" at the first provider priority, so that
 * every new SecureRandom() is one of these. It hands on to the SUN provider's SHA1PRNG by name:
 * asking for the default SecureRandom here would come back to this class.
 */
public class SimpleSecureRandom extends SecureRandomSpi {

    private final SecureRandom random;

    public SimpleSecureRandom() throws GeneralSecurityException {
        random = SecureRandom.getInstance("SHA1PRNG", "SUN");
    }

    protected void engineSetSeed(byte[] seed) {
        random.setSeed(seed);
    }

    protected void engineNextBytes(byte[] bytes) {
        random.nextBytes(bytes);
    }

    protected byte[] engineGenerateSeed(int numBytes) {
        return random.generateSeed(numBytes);
    }
}
