/*
 * Implements SSLSocketFactory so that no connection can ever be made. Every createSocket overload
 * throws a SocketException carrying the message given at construction, and both cipher suite
 * queries return empty arrays. Code holding this factory therefore fails at socket creation with
 * that message instead of connecting.
 */
package custom.javax.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

class DefaultSSLSocketFactory extends SSLSocketFactory {

    /**
     * Becomes the message of every SocketException this factory throws.
     */
    private final String errMessage;

    DefaultSSLSocketFactory(String errMessage) {
        this.errMessage = errMessage;
    }

    public String[] getDefaultCipherSuites() {
        // Returns an empty array rather than null, so callers can iterate the result without a
        // null check.
        return new String[0];
    }

    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The given socket is neither wrapped nor closed, even when autoClose is true.
        throw new SocketException(this.errMessage);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        throw new SocketException(this.errMessage);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        throw new SocketException(this.errMessage);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        throw new SocketException(this.errMessage);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        throw new SocketException(this.errMessage);
    }
}
