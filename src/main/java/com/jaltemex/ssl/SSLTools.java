/*
 * Builds an HttpsURLConnection whose TLS handshake trusts only the certificate read from a given
 * .cer file. The String overload checks the text and converts it to a URL. The URL overload
 * validates the URL and the file, parses the X.509 certificate, puts it into an empty in-memory
 * key store, and builds a TLS context from trust managers based on that store. The returned
 * connection has this socket factory set but is not yet connected, so callers can still configure
 * it.
 */
package com.jaltemex.ssl;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLTools {
    public static HttpsURLConnection getSecureConnection(String sUrl, File fCertificate)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Null and empty strings both raise NullPointerException, and a scheme other than https
        // raises SecurityException.
        if (TextUtils.isEmpty(sUrl))
            throw new NullPointerException("sUrl == null");

        if (!URLUtil.isHttpsUrl(sUrl))
            throw new SecurityException("Url is invalid");

        return getSecureConnection(new URL(sUrl), fCertificate);
    }

    public static HttpsURLConnection getSecureConnection(URL url, File fCertificate)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        if (url == null) {
            throw new NullPointerException("url == null");
        }

        if (!URLUtil.isHttpsUrl(url.toString())) {
            throw new SecurityException("Url is invalid");
        }

        if (fCertificate == null) {
            throw new NullPointerException("fCertificate == null");
        }

        if (!fCertificate.exists()) {
            throw new FileNotFoundException(fCertificate.getAbsolutePath());
        }

        if (!fCertificate.isFile()) {
            throw new FileNotFoundException(fCertificate.getAbsolutePath() + " is not a file");
        }

        // The path is lower-cased with Locale.US before the extension test, so ROOT.CER is
        // accepted.
        if (!fCertificate.getAbsolutePath().toLowerCase(Locale.US).endsWith(".cer")) {
            throw new FileNotFoundException(fCertificate.getAbsolutePath() + " is not a valid certificate file");
        }

        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        final Certificate certificate;

        FileInputStream inputStream = null;
        BufferedInputStream bis = null;
        try {
            inputStream = new FileInputStream(fCertificate);
            bis = new BufferedInputStream(inputStream);

            certificate = certificateFactory.generateCertificate(bis);
        } finally {
            Utils.closeSafely(bis, inputStream);
        }

        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        // Loading with a null stream creates an empty key store, which must happen before any
        // entry can be added. The certificate then becomes its only entry.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", certificate);

        final TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        trustManagerFactory.init(keyStore);

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are supplied, so no client certificate is offered during the handshake.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());

        return connection;
    }
}
