/*
 * Trust manager that logs a debug warning and accepts every client and server certificate chain;
 * getUnsafeSslContext in SslTools builds its TLS context with it.
 */
package com.pelvera.android.script.ssl;

import android.annotation.SuppressLint;

import com.pelvera.android.utils.Utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

@SuppressLint("TrustAllX509TrustManager")
public class UnsafeTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        Utils.DebugLog("XoneAndroidFramework", "Warning, you are using allowUnsafeCertificates: true on an HTTP call. " +
                "This is insecure and makes SSL worthless. Make sure you do not run this code on production releases");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // Returning without throwing CertificateException accepts the chain, whatever its issuer,
        // dates or contents.
        Utils.DebugLog("XoneAndroidFramework", "Warning, you are using allowUnsafeCertificates: true on an HTTP call. " +
                "This is insecure and makes SSL worthless. Make sure you do not run this code on production releases");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array names no particular issuers.
        return new X509Certificate[0];
    }
}
