package com.pelvera.android.script.runtimeobjects;

import static com.pelvera.android.script.runtimeobjects.JsRunner.run;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.openid.appauth.AuthorizationManagementActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xone.runtime.core.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ScriptNetworkObjectsTest {

    @Before
    public void loadApp() throws Exception {
        TestApp.load();
    }

    /** Waits until the callbacks have put every named property on the script's result object. */
    private static String await(Object out, String... names) throws InterruptedException {
        // run returns the script's result as a Rhino object; callbacks keep adding properties to
        // it after run returns.
        ScriptableObject o = (ScriptableObject) out;
        StringBuilder sb = new StringBuilder();
        for (String sName : names) {
            // Each name gets up to 200 rounds of 50 ms, about 10 s. A property that is missing and
            // one still set to null both count as not there yet. The main looper is idled each
            // round so callbacks posted to it run. An error property ends the wait for every name.
            for (int i = 0; i < 200 && (o.get(sName, o) == ScriptableObject.NOT_FOUND || o.get(sName, o) == null) && !o.has("error", o); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Returned at once so the assertion shows the script's error rather than a partial
            // result.
            if (o.has("error", o))
                return "error=" + ScriptableObject.getProperty(o, "error");
            // On a timeout the value is still appended, so the assertion fails showing what was
            // there.
            sb.append(sName).append('=').append(ScriptableObject.getProperty(o, sName)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void httpGetPostAndError() throws Exception {
        // Port 0 takes a free port; the URL is built afterwards from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/echo", exchange -> {
            String sBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Joins method, query and body with spaces. A GET with data {q: 'x'} gives "GET q=x "
            // with an empty body; a POST of 'a=1' gives "POST null a=1".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + sBody).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String sUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            // The callbacks run on the requests' threads at once: each sets a property already there
            Object out = run("var out = {get: null, post: null, missing: null};"
                    + "$http.get('" + sUrl + "/echo', {data: {q: 'x'}}, function(r) { out.get = r; }, function(c, e) { out.get = 'error ' + c; });"
                    + "$http.post('" + sUrl + "/echo', {data: 'a=1'}, function(r) { out.post = r; }, function(c, e) { out.post = 'error ' + c; });"
                    + "$http.get('" + sUrl + "/missing', function(r) { out.missing = r; }, function(c, e) { out.missing = 'error ' + c; });"
                    + "out;");
            // /missing has no context, so the server answers 404 and the error callback gets that
            // code.
            assertEquals("get=GET q=x ;post=POST null a=1;missing=error 404;", await(out, "get", "post", "missing"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void webSocketEcho() throws Exception {
        AsyncHttpServer server = new AsyncHttpServer();
        // Answers each text frame with "echo " in front of it.
        server.websocket("/echo", (webSocket, request) -> webSocket.setStringCallback(s -> webSocket.send("echo " + s)));
        AsyncServerSocket socket = AsyncServer.getDefault().listen(InetAddress.getByName("127.0.0.1"), 0, server.getListenCallback());
        try {
            // The script closes after the first message so onClose fires. onError sets open to
            // false, so the first check fails quickly instead of waiting out the timeout.
            Object out = run("var out = {}; var ws = new WebSocket({url: 'ws://127.0.0.1:" + socket.getLocalPort() + "/echo',"
                    + " onOpen: function() { out.open = true; ws.send('hello'); },"
                    + " onMessage: function(m) { out.message = m; ws.close(); },"
                    + " onClose: function(e) { out.closed = true; },"
                    + " onError: function() { out.open = false; }});"
                    + "out;");
            assertEquals("open=true;message=echo hello;closed=true;", await(out, "open", "message", "closed"));
        } finally {
            socket.stop();
        }
    }

    @Test
    public void workerReturnsItsResult() throws Exception {
        // 42 is 6 * 7, worked out inside the worker's function and read back through getResult.
        assertEquals(42, ((Number) run("new Worker(function() { return 6 * 7; }).start().getResult();")).intValue());
    }

    @Test
    public void httpRefusesAnUnpinnedCertificate() throws Exception {
        KeyStore serverKeys = keyStore("server");
        SSLContext sslContext = sslContext(serverKeys);
        // The device trusts the server; the pin is what must tell them apart
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // The HttpsServer needs this configurator before start to serve TLS.
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            // The length 2 is the byte length of "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            File pinned = certificateFile(serverKeys, "server");
            // A second, unrelated certificate that the server never presents, so a request pinned
            // to it must fail.
            File other = certificateFile(keyStore("other"), "other");
            String sUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
            // The callbacks run on the requests' threads at once: each sets a property already there
            Object out = run("var out = {get: null, post: null, missing: null};"
                    + "$http.get('" + sUrl + "', {parameters: {certificates: ['" + pinned + "']}}, function(r) { out.pinned = r; }, function(c, e) { out.pinned = e; });"
                    + "$http.get('" + sUrl + "', {parameters: {certificates: ['" + other + "']}}, function(r) { out.other = r; }, function(c, e) { out.other = e; });"
                    + "out;");
            assertEquals("pinned=ok;other=SecurityException: Server certificate validation failed;", await(out, "pinned", "other"));
        } finally {
            server.stop(0);
            // Restored so later tests in the same JVM get the host's default factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    @Test
    public void oauth2LoginAndTokenExchange() throws Exception {
        SSLContext sslContext = sslContext(keyStore("provider"));
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

        // The identity provider's token endpoint
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // Only a body carrying the code from the redirect gets a token; anything else gets 400
        // invalid_grant. A token in the result therefore proves the code was sent.
        server.createContext("/token", exchange -> {
            String sBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (sBody.contains("code=c0de") ? "{\"access_token\":\"t0ken\",\"token_type\":\"Bearer\",\"expires_in\":60}"
                    : "{\"error\":\"invalid_grant\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(sBody.contains("code=c0de") ? 200 : 400, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The host's browser
        Application app = RuntimeEnvironment.getApplication();
        // An installed package plus a resolve entry for a browsable VIEW intent, so AppAuth has a
        // browser to open the authorize page in.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.test.browser";
        browser.signatures = new Signature[] { new Signature("00") };
        shadowOf(app.getPackageManager()).installPackage(browser);
        ResolveInfo browserInfo = new ResolveInfo();
        browserInfo.activityInfo = new ActivityInfo();
        browserInfo.activityInfo.packageName = browser.packageName;
        browserInfo.activityInfo.name = "Browser";
        browserInfo.filter = new IntentFilter(Intent.ACTION_VIEW);
        browserInfo.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        browserInfo.filter.addDataScheme("http");
        browserInfo.filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), browserInfo);
        try {
            String sUrl = "https://127.0.0.1:" + server.getAddress().getPort();
            // onSuccess runs twice. The first call reads sub from the id token and starts the
            // token request; the second gets the token response as text.
            Object out = run("var out = {}; var oauth = createObject('OAuth2').withOptions({oauthUri: '" + sUrl + "/authorize', tokenUri: '" + sUrl + "/token',"
                    + " redirectUri: 'org.test.app:/oauth', clientId: 'app', scope: 'openid', responseType: 'code'});"
                    + "oauth.authenticate({onSuccess: function(r) {"
                    + "  if (!out.login) { out.login = r.idToken.claims.sub; oauth.requestToken(); } else out.token = JSON.parse(r).access_token; },"
                    + " onError: function(e) { out.error = e; }});"
                    + "out;");
            // The browser hands the redirect back to AppAuth's activity
            Intent authIntent = shadowOf(app).getNextStartedActivity();
            // setup() drives AppAuth's activity to resumed, as it would be while the browser is
            // open.
            ActivityController<AuthorizationManagementActivity> controller = Robolectric.buildActivity(AuthorizationManagementActivity.class, authIntent).setup();
            // The redirect must carry the request's own state; AppAuth rejects a response whose
            // state does not match.
            String sState = new JSONObject(authIntent.getStringExtra("authRequest")).getString("state");
            // An unsigned JWT: header, claims, and an empty signature part after the last dot. The
            // script reads sub from the claims.
            String sIdToken = jwtPart("{\"alg\":\"none\"}") + "." + jwtPart("{\"sub\":\"ana\"}") + ".";
            controller.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app,
                    Uri.parse("org.test.app:/oauth?code=c0de&state=" + sState + "&id_token=" + sIdToken))).resume();
            assertEquals("login=ana;token=t0ken;", await(out, "login", "token"));
        } finally {
            server.stop(0);
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        }
    }

    private static String jwtPart(String sJson) {
        // JWT parts are base64url with no padding and no line breaks.
        return Base64.encodeToString(sJson.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static final String PASSWORD = "changeit";

    /**
     * A JUnit rule, so the key stores and certificate files are deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyStore keyStore(String sName) throws Exception {
        File f = new File(tmp.getRoot(), sName + ".p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", sName, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        // Drains the merged output so the tool cannot block on a full pipe before waitFor.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(f)) {
            ks.load(is, PASSWORD.toCharArray());
        }
        return ks;
    }

    /** A context that serves with the key store's key and trusts its certificate. */
    private static SSLContext sslContext(KeyStore keys) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        // null selects the default SecureRandom.
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return sslContext;
    }

    private File certificateFile(KeyStore ks, String sName) throws Exception {
        File f = new File(tmp.getRoot(), sName + ".cer");
        // getEncoded gives the certificate's DER bytes, which is the form written to the pin file.
        Files.write(f.toPath(), ks.getCertificate(sName).getEncoded());
        return f;
    }
}
