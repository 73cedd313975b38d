/*
 * Host-name check that accepts every host and session; doTrustAllHosts installs it on HTTPS
 * connections.
 */
package com.pelvera.db.json;

import android.annotation.SuppressLint;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

@SuppressLint("BadHostnameVerifier")
public class UnsafeHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String host, SSLSession session) {
        return true;
    }
}
