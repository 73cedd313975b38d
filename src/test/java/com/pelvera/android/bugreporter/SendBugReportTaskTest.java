package com.pelvera.android.bugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.TestApp;

/**
 * The crash handler's bug report: xoneApp.uncaughtException posts the zipped log to the log server
 * of R.string.default_log_server_url, here a server the test runs on that address; SendDatabaseTask
 * uploads the app's database there too.
 */
@RunWith(RobolectricTestRunner.class)
public class SendBugReportTaskTest {

    private HttpServer server;
    private final List<byte[]> lstBodies = new ArrayList<>();
    private int nStatus = 200;

    @Before
    public void setUp() throws Exception {
        URL url = new URL(xoneApp.get().getString(R.string.default_log_server_url));
        // Binds the host and port of the configured log URL, so the app posts here without any
        // change to the URL. A backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[4096];
            // Reads the whole request body until the stream ends; each request adds one entry to
            // lstBodies.
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
            lstBodies.add(body.toByteArray());
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(nStatus, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void crashReportReachesTheLogServer() throws Exception {
        xoneApp.get().uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));

        // each earlier test's app chained its handler in onCreate and reports too, so count none
        assertFalse(lstBodies.isEmpty());
        // ISO-8859-1 maps each byte to one char, so indexes into sBody are byte offsets into the
        // body.
        String sBody = new String(lstBodies.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(sBody.startsWith("--*****\r\nContent-Disposition: form-data; name=\"uploadedfile\";filename=\"/"));
        // The zip starts after the blank line that ends the part headers; +4 skips the \r\n\r\n.
        int nStart = sBody.indexOf("\r\n\r\n") + 4;
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(lstBodies.get(0), nStart, lstBodies.get(0).length - nStart));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("log.txt", entry.getName());
        String sLog = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(sLog, sLog.contains("boom in test"));
        assertTrue(sLog, sLog.contains("FULL STACK TRACE"));
    }

    @Test
    public void pushedDatabaseUploadReachesTheLogServer() throws Exception {
        TestApp.load();
        // Called directly, so the upload runs on this thread and has finished when it returns.
        assertTrue(new SendDatabaseTask(xoneApp.get(), "test").doInBackground());

        byte[] body = lstBodies.get(0);
        int nStart = new String(body, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, nStart, body.length - nStart));
        assertEquals("gestion.db", zip.getNextEntry().getName());
        // An SQLite database file begins with the text "SQLite format 3".
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("SQLite format 3"));
    }

    @Test
    public void refusedReportIsFailure() {
        // With a 500 answer the body still arrives, exactly once, and the send reports failure.
        nStatus = 500;
        assertFalse(new SendBugReportTask(xoneApp.get(), "msg", "trace").sendBugReportSync());
        assertEquals(1, lstBodies.size());
    }
}
