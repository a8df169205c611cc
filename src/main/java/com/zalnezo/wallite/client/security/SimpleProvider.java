/*
 * Empty Provider subclass; callers add its service entries through setProperty.
 */
package com.zalnezo.wallite.client.security;

import java.security.Provider;

public class SimpleProvider extends Provider {
    public SimpleProvider(String name, double version, String info) {
        super(name, version, info);
    }
}
