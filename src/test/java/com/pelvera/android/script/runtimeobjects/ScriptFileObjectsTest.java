/*
 * Runs short JavaScript snippets through JsRunner against the FileManager, IniParser and file
 * runtime objects of a freshly loaded app. File operations report 0 on success and -1 on failure,
 * and the tests chain them through a temporary folder and compare the joined results. The HTTP
 * tests start a loopback server and launch downloads and uploads whose callbacks fill a script
 * object. They then poll the main looper until the callbacks have run and the download
 * notification is gone.
 */
package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IScriptRuntime;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import xone.runtime.core.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ScriptFileObjectsTest {

    @Before
    public void loadApp() throws Exception {
        // A fresh app is loaded before each test so that createObject can resolve the runtime
        // objects.
        TestApp.load();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scriptCopiesZipsUnzipsAndReadsIni() throws Exception {
        String sDir = tmp.getRoot().getAbsolutePath();
        Object result = run("var d = '" + sDir + "';"
                + "var fm = createObject('FileManager');"
                + "fm.saveFile(d + '/app.ini', '[main]\\nHost=127.0.0.1\\nPort=8080\\n');"
                + "var r = [fm.copy(d + '/app.ini', d + '/copy.ini'), fm.zip(d + '/copy.ini', d + '/copy.zip')];"
                + "r.push(fm.delete(d + '/copy.ini'), fm.fileExists(d + '/copy.ini'));"
                + "r.push(fm.unzip(d + '/copy.zip'));"
                + "var ini = createObject('IniParser').parseFromFile(d + '/copy.ini');"
                + "r.push(fm.fileExists(d + '/copy.ini'));"
                + "r.join(',') + '|' + ini.getValueBySection('main', 'Port');");
        // Traced: copy 0, zip 0, delete 0, fileExists after the delete -1, unzip 0, and fileExists
        // after unzipping 0. So fileExists gives 0 for a present file, and unzip puts copy.ini
        // back beside the archive.
        assertEquals("0,0,0,-1,0,0|8080", String.valueOf(result));
    }

    @Test
    public void missingFileIsRefused() throws Exception {
        String sDir = tmp.getRoot().getAbsolutePath();
        // Copying or zipping a missing file gives -1 for each; zip is called here with only a
        // source.
        assertEquals("-1,-1", String.valueOf(run("var fm = createObject('FileManager');"
                + "fm.copy('" + sDir + "/none.txt', '" + sDir + "/b.txt') + ',' + fm.zip('" + sDir + "/none.txt');")));
        try {
            run("createObject('IniParser').parseFromFile('" + sDir + "/none.ini');");
            fail("a missing INI file must throw");
        } catch (Exception e) {
            // IniParser reports a missing file by throwing, not by returning a code.
            assertTrue(String.valueOf(e.getMessage()).contains("does not exist"));
        }
    }

    @Test
    public void openFileHandsTheViewerAContentUri() throws Exception {
        // The file lives under the app's files directory so that the viewer can be handed a
        // content URI for it.
        String sPath = new File(xoneApp.get().getFilesDir(), "note.txt").getAbsolutePath();
        assertEquals("0", String.valueOf(run("var fm = createObject('FileManager');"
                + "fm.saveFile('" + sPath + "', 'hello'); fm.openFile('" + sPath + "');")));
        Intent open = shadowOf(xoneApp.get()).getNextStartedActivity();
        assertEquals("content", open.getData().getScheme());
        // The viewer also needs the read grant to open the content URI.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void checksumOfTypeSha2IsTheSha256Digest() throws Exception {
        String sPath = tmp.getRoot().getAbsolutePath() + "/note.txt";
        // The expected string is the Base64 form of the SHA-256 digest of the five bytes "hello";
        // 'sha2' selects SHA-256.
        assertEquals("LPJNul+wow4m6DsqxbninhsWHlwfp0JecwQzYpOLmCQ=", String.valueOf(run("var fm = createObject('FileManager');"
                + "fm.saveFile('" + sPath + "', 'hello'); fm.getChecksum('" + sPath + "', 'sha2');")));
    }

    @Test
    public void writeFieldsWritesALineThatInputFieldsReadsBack() throws Exception {
        String sPath = tmp.getRoot().getAbsolutePath() + "/fields.txt";
        XoneFileObject file = new XoneFileObject(xoneApp.get(), (IScriptRuntime) xoneApp.get().appData());
        // Mode 2 opens the file for writing, and each WriteFields call writes one line of fields.
        file.Invoke("Open", 0, new Object[]{sPath, 2});
        file.Invoke("WriteFields", 0, new Object[]{new String[]{"a", "b"}});
        file.Invoke("WriteFields", 0, new Object[]{new String[]{"c", "d"}});
        // Reopening in mode 1 reads from the start, and each InputFields call returns the next
        // line's fields in order.
        file.Invoke("Open", 0, new Object[]{sPath, 1});
        assertArrayEquals(new String[]{"a", "b"}, (String[]) file.Invoke("InputFields", 0, new Object[]{0}));
        assertArrayEquals(new String[]{"c", "d"}, (String[]) file.Invoke("InputFields", 0, new Object[]{0}));
    }

    @Test
    public void inputPastTheEndGivesOnlyTheBytesRead() throws Exception {
        String sPath = tmp.getRoot().getAbsolutePath() + "/short.txt";
        XoneFileObject file = new XoneFileObject(xoneApp.get(), (IScriptRuntime) xoneApp.get().appData());
        file.Invoke("Open", 0, new Object[]{sPath, 2});
        file.Invoke("Put", 0, new Object[]{"hello"});
        file.Invoke("Open", 0, new Object[]{sPath, 1});
        // Asking for 10 characters from a 5-byte file gives just the 5 read, with no padding.
        assertEquals("hello", file.Invoke("Input", 0, new Object[]{10}));
    }

    @Test
    public void httpDownloadAndUploadWithNotification() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String sBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean bFile = exchange.getRequestURI().getPath().equals("/file.txt");
            // /file.txt serves "hello". Any other path with a body answers "stored" only when the
            // multipart body holds the who field and the file content, and "missing" otherwise.
            byte[] reply = (bFile ? "hello" : sBody.contains("name=\"who\"") && sBody.contains("hello") ? "stored" : "missing").getBytes(StandardCharsets.UTF_8);
            // A request with an empty body to a path other than /file.txt, such as the GET for
            // /none, gets 404.
            exchange.sendResponseHeaders(bFile || sBody.length() > 0 ? 200 : 404, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String sDir = tmp.getRoot().getAbsolutePath();
            // Download a.txt, then from its success callback upload it with a who parameter;
            // download /none, expecting its error; and start a notified download into n.txt.
            // Results land in out.
            Object out = run("var d = '" + sDir + "', u = 'http://127.0.0.1:" + server.getAddress().getPort() + "', out = {};"
                    + "var fm = createObject('FileManager');"
                    + "fm.download({source: u + '/file.txt', target: d + '/a.txt', onSuccess: function(f) { out.download = fm.readFile(f).trim();"
                    + "  fm.uploadFile({url: u + '/upload', file: f, parameters: {who: 'ana'}, onSuccess: function(r) { out.upload = r; }, onError: function(c, e) { out.upload = 'error ' + c; }}); },"
                    + " onError: function(c, e) { out.download = 'error ' + c; }});"
                    + "fm.download({source: u + '/none', target: d + '/b.txt', onError: function(c, e) { out.missing = 'error ' + c + ' ' + e; }});"
                    + "fm.asynchronousDownload(u + '/file.txt', d + '/n.txt', 'Report');"
                    + "out;");
            ScriptableObject o = (ScriptableObject) out;
            NotificationManager nm = (NotificationManager) xoneApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification exists as soon as run returns, before the download has finished.
            assertEquals(1, shadowOf(nm).size());
            // Waits until both the upload and the missing callbacks have run and the notification
            // is removed, for at most 200 steps of 25 ms.
            for (int i = 0; i < 200 && !(o.has("upload", o) && o.has("missing", o) && shadowOf(nm).size() == 0); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // The error callback receives the status code and message, so /none yields "error 404
            // Not Found".
            assertEquals("hello|stored|error 404 Not Found|0", o.get("download") + "|" + o.get("upload") + "|" + o.get("missing") + "|" + shadowOf(nm).size());
            assertEquals("hello", new String(Files.readAllBytes(new File(sDir, "n.txt").toPath()), StandardCharsets.UTF_8));
            // A failed download leaves no target file behind.
            assertTrue(!new File(sDir, "b.txt").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadReplacesAnExistingFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "new".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            File file = tmp.newFile("n.txt");
            // The target already holds "old", so the test shows that the download overwrites it
            // rather than failing or appending.
            Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
            // The notification title is left out here.
            run("createObject('FileManager').asynchronousDownload('http://127.0.0.1:" + server.getAddress().getPort() + "/file.txt', '" + file.getAbsolutePath() + "');");
            NotificationManager nm = (NotificationManager) xoneApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
            // The removal of the notification marks the end of the download.
            for (int i = 0; i < 200 && shadowOf(nm).size() != 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals("new", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } finally {
            server.stop(0);
        }
    }
}
