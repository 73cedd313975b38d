/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * TLS socket factory of its HTTP stack. It hands everything to the platform's default factory.
 */
package com.lorlavan.tpvvinapplibrary.network.http.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String sHost, int nPort, boolean bAutoClose) throws IOException {
        return delegate.createSocket(socket, sHost, nPort, bAutoClose);
    }

    @Override
    public Socket createSocket(String sHost, int nPort) throws IOException {
        return delegate.createSocket(sHost, nPort);
    }

    @Override
    public Socket createSocket(String sHost, int nPort, InetAddress localHost, int nLocalPort) throws IOException {
        return delegate.createSocket(sHost, nPort, localHost, nLocalPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int nPort) throws IOException {
        return delegate.createSocket(host, nPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int nPort, InetAddress localAddress, int nLocalPort) throws IOException {
        return delegate.createSocket(address, nPort, localAddress, nLocalPort);
    }
}
