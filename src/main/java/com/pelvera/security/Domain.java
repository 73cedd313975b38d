package com.pelvera.security;

import androidx.annotation.NonNull;

import java.util.HashSet;

/**
 * A domain name and the host names that its certificates may be verified against.
 */
public class Domain {

    private final String sDomain;
    private final HashSet<String> allowedHostnames;

    public Domain(@NonNull String sDomain, @NonNull HashSet<String> allowedHostnames) {
        this.sDomain = sDomain;
        // The set is stored and later returned as given, so changes the caller makes to it show
        // through getAllowedHostnames.
        this.allowedHostnames = allowedHostnames;
    }

    @NonNull
    public String getDomain() {
        return sDomain;
    }

    @NonNull
    public HashSet<String> getAllowedHostnames() {
        return allowedHostnames;
    }
}
