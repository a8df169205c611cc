/*
 * Registers security providers: re-adds SunJSSE, sets the URL protocol handler package property,
 * then installs a provider that maps SecureRandom "simple" to a class named by string.
 */
package com.zalnezo.wallite.client.security;

import java.security.Provider;
import java.security.Security;

public class SSLUtils {

    private static boolean secureRandInit;

    public static void initSecureRandom() {
        if (secureRandInit) {
            return;
        }

        try {
            Provider provider = Security.getProvider("SunJSSE");
            System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
            Security.addProvider(provider);

            // Register the custom SecureRandom implementation with the highest provider priority
            SimpleProvider secRandProvider = new SimpleProvider("Simple", 1.0D, "Used for SecureRandom");
            secRandProvider.setProperty("SecureRandom.simple", "com.zalnezo.wallite.client.security.SimpleSecureRandom");

            // Position 1 makes this provider consulted before all other installed providers.
            Security.insertProviderAt(secRandProvider, 1);
            // Set only once every step succeeds, so a failed attempt is retried on the next call.
            secureRandInit = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
