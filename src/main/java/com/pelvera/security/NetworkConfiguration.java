package com.pelvera.security;

import androidx.annotation.Nullable;

/**
 * Whether plain HTTP may be used, and the per-domain SSL rules (none when sslConfig is null).
 */
public class NetworkConfiguration {

    private final boolean bCleartextTrafficAllowed;
    private final SslConfig sslConfig;

    public NetworkConfiguration(boolean bCleartextTrafficAllowed, @Nullable SslConfig sslConfig) {
        this.bCleartextTrafficAllowed = bCleartextTrafficAllowed;
        this.sslConfig = sslConfig;
    }

    public boolean isCleartextTrafficAllowed() {
        return bCleartextTrafficAllowed;
    }

    /**
     * Null means no per-domain SSL rules, so callers must check for it.
     */
    @Nullable
    public SslConfig getSslConfig() {
        return sslConfig;
    }
}
