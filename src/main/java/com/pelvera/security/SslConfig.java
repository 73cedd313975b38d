package com.pelvera.security;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The domains whose SSL connections are restricted to allowed host names.
 */
public class SslConfig {

    private final List<Domain> lstDomains;

    public SslConfig(@NonNull List<Domain> lstDomains) {
        // The list is kept as given, not copied.
        this.lstDomains = lstDomains;
    }

    @NonNull
    public List<Domain> getDomains() {
        return lstDomains;
    }
}
