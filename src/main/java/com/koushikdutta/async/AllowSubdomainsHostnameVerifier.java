package com.koushikdutta.async;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Not part of AndroidAsync 3.1.0: the verifier the code hands to its SSL middleware. A host that is
 * one of the allowed hostnames, or a subdomain of one, is accepted when the certificate is valid for
 * that allowed hostname; any other host goes through
 * the platform's default hostname check.
 */
public class AllowSubdomainsHostnameVerifier implements HostnameVerifier {
    @NonNull
    private final HashSet<String> lstAllowedHostnames;

    public AllowSubdomainsHostnameVerifier(@NonNull HashSet<String> lstAllowedHostnames) {
        this.lstAllowedHostnames = lstAllowedHostnames;
    }

    @Override
    public boolean verify(String sHostname, SSLSession session) {
        // Both sides are lower-cased with Locale.US so the match does not depend on the device
        // locale. Hostnames are compared case-insensitively.
        final String sHost = sHostname.toLowerCase(Locale.US);

        for (String sAllowed : lstAllowedHostnames) {
            final String sAllowedHost = sAllowed.toLowerCase(Locale.US);

            // The leading dot means "sub.host" matches "host" but "myhost" does not. The
            // certificate is then checked against the allowed name, not the requested one.
            if ((sHost.equals(sAllowedHost) || sHost.endsWith("." + sAllowedHost))
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(sAllowedHost, session)) {
                return true;
            }
        }

        return HttpsURLConnection.getDefaultHostnameVerifier().verify(sHostname, session);
    }
}
