package com.pelvera.security;

import androidx.annotation.NonNull;

/**
 * Security settings of an app, as IXoneApp.getSecurityConfig hands them out: the network
 * configuration, which XOneFileManager applies to its HTTP clients.
 */
public class SecurityConfig {

    private final NetworkConfiguration networkConfiguration;

    public SecurityConfig(@NonNull NetworkConfiguration networkConfiguration) {
        this.networkConfiguration = networkConfiguration;
    }

    /**
     * Non-null as long as the constructor was given a non-null value, so callers can read it
     * without checking.
     */
    @NonNull
    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }
}
