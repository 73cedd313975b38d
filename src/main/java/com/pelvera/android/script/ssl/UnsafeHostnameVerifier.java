/*
 * Hostname verifier that logs a debug warning and accepts every host name for any session.
 */
package com.pelvera.android.script.ssl;

import android.annotation.SuppressLint;

import com.pelvera.android.utils.Utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

@SuppressLint("BadHostnameVerifier")
public class UnsafeHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        Utils.DebugLog("XoneAndroidFramework", "Warning, you are using allowUnsafeCertificates: true on an HTTP call. " +
                "This is insecure and makes SSL worthless. Make sure you do not run this code on production releases");
        // Returning true accepts the host whatever the certificate names.
        return true;
    }
}
