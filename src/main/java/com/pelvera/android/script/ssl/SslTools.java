/*
 * Certificate file helpers plus TLS setup that accepts any server certificate. getCertificates
 * reads consecutive certificates from one file into a list, and saveCertificate writes one
 * certificate's encoded bytes. getUnsafeSslContext wraps UnsafeTrustManager in a TLS context, and
 * the doTrustAllHosts overloads install that context on an AsyncHttpClient or an HTTPS connection.
 */
package com.pelvera.android.script.ssl;

import androidx.annotation.NonNull;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class SslTools {
    @NonNull
    public static ArrayList<Certificate> getCertificates(@NonNull File pemFile) throws IOException, CertificateException {
        InputStream is = null;
        BufferedInputStream bis = null;
        ArrayList<Certificate> certificates = null;

        try {
            is = new FileInputStream(pemFile);
            bis = new BufferedInputStream(is);

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            certificates = new ArrayList<Certificate>();

            // Each generateCertificate call consumes one certificate from the stream, so the loop
            // runs until available reports no bytes left; an empty file yields an empty list.
            while (bis.available() > 0) {
                Certificate cert = certificateFactory.generateCertificate(bis);
                certificates.add(cert);
            }
        }
        finally {
            // Runs even when parsing throws, so both streams are closed on every path.
            Utils.closeSafely(bis, is);
        }

        return certificates;
    }

    public static void saveCertificate(@NonNull Certificate certificate,
                                       @NonNull File pemFile)
            throws IOException, CertificateException {

        OutputStream os = null;

        try {
            os = new FileOutputStream(pemFile);
            // getEncoded gives the DER bytes, so the file holds binary DER without PEM headers or
            // Base64; FileOutputStream replaces any existing content.
            os.write(certificate.getEncoded());
        } finally {
            Utils.closeSafely(os);
        }
    }

    public static SSLContext getUnsafeSslContext() throws KeyManagementException, NoSuchAlgorithmException {
        TrustManager[] trustAllCerts = new TrustManager[] { new UnsafeTrustManager() };

        SSLContext sc = SSLContext.getInstance("TLS");

        // Set up SSLContext
        sc.init(null, trustAllCerts, new java.security.SecureRandom());

        return sc;
    }

    public static void doTrustAllHosts(AsyncHttpClient client) throws NoSuchAlgorithmException, KeyManagementException {
        // The context is set on the client's SSL middleware, so it applies to every later HTTPS
        // request made through that client.
        client.getSSLSocketMiddleware().setSSLContext(getUnsafeSslContext());
    }

    public static void doTrustAllHosts(@NonNull HttpURLConnection urlConnection) throws NoSuchAlgorithmException, KeyManagementException {
        // Plain HTTP connections have no TLS settings and are returned unchanged.
        if(!(urlConnection instanceof  HttpsURLConnection))
            return;

        SSLContext sc = getUnsafeSslContext();

        SSLSocketFactory sslSocketFactory = sc.getSocketFactory();
        HttpsURLConnection conn = (HttpsURLConnection)urlConnection;

        // Each call builds a fresh context, and the hostname verifier set next accepts any host
        // name.
        conn.setSSLSocketFactory(sslSocketFactory);
        conn.setHostnameVerifier(new UnsafeHostnameVerifier());
    }
}
