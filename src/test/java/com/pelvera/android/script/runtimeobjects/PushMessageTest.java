package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import xone.runtime.core.TestApp;

/**
 * The script's pushMessage.SendMessageGCM through gcm-server. gcm-server posts to its fixed GCM
 * endpoint, so the test reaches it through the setting its HttpURLConnection reads, the JVM's
 * https proxy: a local proxy on 127.0.0.1 that answers as the GCM server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * The same password guards both the store and the key; KeyManagerFactory.init needs the key
     * password.
     */
    private static final String PASSWORD = "changeit";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerSocket server;
    private SSLSocketFactory defaultFactory;
    /**
     * Written on the server thread and read on the test thread, hence volatile.
     */
    private volatile String sRequest;
    private volatile String sReply;

    @Before
    public void startServer() throws Exception {
        TestApp.load();
        KeyStore keys = keyStore();
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // The default factory is JVM-wide, so it is kept here and restored in stopServer.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        // Port 0 picks a free port, and the server listens on loopback only.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket socket = server.accept()) {
                        // The first head is the proxy CONNECT request. After the 200 reply, TLS
                        // runs in server mode over the same socket.
                        readHead(socket.getInputStream());
                        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), false);
                        ssl.setUseClientMode(false);
                        String sHead = readHead(ssl.getInputStream());
                        // Content-Length is matched case-insensitively. A request without it fails
                        // parseInt, and the outer catch then ends the accept loop.
                        int nLength = Integer.parseInt(sHead.replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
                        byte[] body = ssl.getInputStream().readNBytes(nLength);
                        // Holds three parts joined by \n: the request line, the Authorization
                        // header and the body. The test splits it back into these three.
                        sRequest = sHead.substring(0, sHead.indexOf('\r')) + "\n" + sHead.replaceAll("(?is).*(authorization: [^\r]*).*", "$1")
                                + "\n" + new String(body, StandardCharsets.UTF_8);
                        // sReply must be set before the script sends. A null reply would throw
                        // here and end the loop.
                        byte[] reply = sReply.getBytes(StandardCharsets.UTF_8);
                        OutputStream out = ssl.getOutputStream();
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + reply.length
                                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(reply);
                        out.flush();
                        ssl.close();
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        // Daemon, so a thread blocked in accept cannot keep the JVM alive. Closing the server
        // makes accept throw, which ends the loop.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.close();
    }

    /**
     * Reads one byte at a time up to the blank line, so none of the body is consumed.
     */
    private static String readHead(InputStream is) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n"))
            head.write(is.read());
        return head.toString(StandardCharsets.US_ASCII);
    }

    /** A key for the GCM host name, which the proxied connection verifies. */
    private KeyStore keyStore() throws Exception {
        File f = new File(tmp.getRoot(), "gcm.p12");
        // Uses keytool from the running JVM. The SAN matches the GCM host so hostname verification
        // passes, and the same store serves as trust store.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "gcm", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=gcm", "-ext", "san=dns:android.googleapis.com",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        // The output is drained before waitFor so a full pipe cannot block keytool.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(f)) {
            ks.load(is, PASSWORD.toCharArray());
        }
        return ks;
    }

    @Test
    public void sendMessageGcmPostsTheMessage() throws Exception {
        sReply = "{\"multicast_id\":1,\"success\":1,\"failure\":0,\"canonical_ids\":0,\"results\":[{\"message_id\":\"0:1\"}]}";
        // The two arrays pair up by position: order→42, state→new.
        assertEquals(Boolean.TRUE, run("pushMessage.sendMessageGcm('K3Y', 'device-1', 0, ['order', 'state'], ['42', 'new']);"));
        String[] request = sRequest.split("\n", 3);
        assertEquals("POST /gcm/send HTTP/1.1", request[0]);
        assertEquals("Authorization: key=K3Y", request[1]);
        assertTrue(request[2], request[2].contains("\"registration_ids\":[\"device-1\"]"));
        assertTrue(request[2], request[2].contains("\"order\":\"42\"") && request[2].contains("\"state\":\"new\""));

        // The server refuses the device
        sReply = "{\"multicast_id\":2,\"success\":0,\"failure\":1,\"canonical_ids\":0,\"results\":[{\"error\":\"InvalidRegistration\"}]}";
        try {
            run("pushMessage.sendMessageGcm('K3Y', 'device-2', 0, ['order'], ['43']);");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Server returned error: InvalidRegistration"));
        }
    }
}
