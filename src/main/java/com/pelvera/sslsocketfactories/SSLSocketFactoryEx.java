package com.pelvera.sslsocketfactories;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that hands every socket to another factory and then turns on the newer TLS
 * protocols the socket supports but leaves off (older platforms ship TLS 1.1 and 1.2 disabled).
 * The protocols already enabled stay enabled.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
    /**
     * These are appended in this order after the protocols already enabled.
     */
    private static final String[] NEWER_PROTOCOLS = {"TLSv1.1", "TLSv1.2", "TLSv1.3"};

    private final SSLSocketFactory delegate;

    public SSLSocketFactoryEx(@NonNull SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Only HTTPS connections are touched; plain HTTP (or null) comes back as given. The factory the
     * connection already has (the default one, or a pinned one) keeps deciding trust, and is only
     * wrapped once.
     */
    @Nullable
    public static HttpURLConnection applySecureSocketFactoryIfNeeded(@Nullable HttpURLConnection connection) {
        if (!(connection instanceof HttpsURLConnection))
            return connection;

        HttpsURLConnection con = (HttpsURLConnection) connection;
        SSLSocketFactory factory = con.getSSLSocketFactory();
        // The type check keeps repeated calls from nesting wrappers, and leaves a pinned factory
        // from PinningTools in place.
        if (!(factory instanceof SSLSocketFactoryEx))
            con.setSSLSocketFactory(new SSLSocketFactoryEx(factory));

        return con;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites are left to the delegate; only the protocols change.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String sHost, int nPort, boolean bAutoClose) throws IOException {
        return enableProtocols(delegate.createSocket(s, sHost, nPort, bAutoClose));
    }

    @Override
    public Socket createSocket(String sHost, int nPort) throws IOException {
        return enableProtocols(delegate.createSocket(sHost, nPort));
    }

    @Override
    public Socket createSocket(String sHost, int nPort, InetAddress localHost, int nLocalPort) throws IOException {
        return enableProtocols(delegate.createSocket(sHost, nPort, localHost, nLocalPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int nPort) throws IOException {
        return enableProtocols(delegate.createSocket(host, nPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int nPort, InetAddress localAddress, int nLocalPort) throws IOException {
        return enableProtocols(delegate.createSocket(address, nPort, localAddress, nLocalPort));
    }

    private static Socket enableProtocols(Socket socket) {
        // Sockets that are not SSL sockets pass through unchanged.
        if (!(socket instanceof SSLSocket))
            return socket;

        SSLSocket sslSocket = (SSLSocket) socket;
        List<String> lstSupported = Arrays.asList(sslSocket.getSupportedProtocols());
        ArrayList<String> lstEnabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));

        for (String sProtocol : NEWER_PROTOCOLS) {
            // Only supported names are added, because setEnabledProtocols rejects unsupported ones
            // with IllegalArgumentException. For supported [TLSv1, TLSv1.1, TLSv1.2] and enabled
            // [TLSv1], the result is [TLSv1, TLSv1.1, TLSv1.2].
            if (lstSupported.contains(sProtocol) && !lstEnabled.contains(sProtocol))
                lstEnabled.add(sProtocol);
        }

        sslSocket.setEnabledProtocols(lstEnabled.toArray(new String[0]));
        return sslSocket;
    }
}
