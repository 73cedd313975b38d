/*
 * Volley HTTP stack that gives each connection a TlsSocketFactory and the platform default
 * hostname verifier. Because of the cast, only https URLs work; if setup throws, the stack trace
 * is printed and the connection is returned unchanged.
 */
package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.toolbox.HurlStack;
import com.lorlavan.tpvvinapplibrary.network.http.ssl.TlsSocketFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class SslHurlStack extends HurlStack {
    @Override
    protected final HttpURLConnection createConnection(URL url) throws IOException {
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);

        try {
            httpsURLConnection.setSSLSocketFactory(new TlsSocketFactory());
            httpsURLConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return httpsURLConnection;

    }
}
