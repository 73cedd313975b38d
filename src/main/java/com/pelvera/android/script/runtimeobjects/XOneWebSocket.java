/*
 * Wraps a client WebSocket connection for scripts. From JavaScript, the constructor takes an
 * options object with url, protocol, an optional certificate file and the onOpen, onMessage,
 * onClose and onError functions. It validates these, adds JavaScript close and send, may install a
 * public-key pinning trust manager for wss or https, and then starts an asynchronous connect. The
 * library calls back onCompleted(Exception, WebSocket) when the connect finishes,
 * onStringAvailable for each text message and onCompleted(Exception) when the socket closes, and
 * each hands off to a script function. Apart from getName, the IRuntimeObject members return null.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class XOneWebSocket extends BaseFunction implements AsyncHttpClient.WebSocketConnectCallback, WebSocket.StringCallback, DataCallback, CompletedCallback, IRuntimeObject {
    private static final String NAME = "WebSocket";
    private final Context context;
    /**
     * Stays null until a connect succeeds; close checks for null.
     */
    private WebSocket ws;
    /**
     * Holds the resolved certificate file, which stays null when no certificate option was given.
     */
    private File fCertificate;
    /**
     * Lookup table for bytesToHex, indexed by a 4-bit nibble value.
     */
    private static final char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();
    private Function onOpenCallback;
    private Function onMessageCallback;
    private Function onCloseCallback;
    private Function onErrorCallback;
    private String sUrl;

    private String sProtocol;

    /**
     * Starts as the shared default client; setSecureCertificate replaces it with a new client when
     * pinning applies.
     */
    private AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();

    /**
     * Used by JavaScript
     * 
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        try {
            // The first argument must be a NativeObject options object. Checked TLS setup
            // exceptions are wrapped in RuntimeException.
            return new XOneWebSocket(context, (NativeObject) args[0]);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes an instance with no URL, callbacks or connection; only the options constructor
     * connects.
     */
    public XOneWebSocket(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    private XOneWebSocket(@NonNull Context context, NativeObject parameters) throws KeyManagementException, NoSuchAlgorithmException {
        this(context);

        // Parameters come first because setSecureCertificate reads sUrl and fCertificate. The
        // connect call comes last so that it uses whichever client setSecureCertificate left in
        // place.
        getParameters(parameters);
        addJavascriptFunctions();
        setSecureCertificate();

        client.websocket(this.sUrl, this.sProtocol, this);
    }

    private void getParameters(NativeObject parameters) {
        sUrl = (String) TypeConverter.toJava( parameters.get("url") );
        sProtocol = (String) TypeConverter.toJava( parameters.get("protocol") );

        String tmpCert = (String) TypeConverter.toJava( parameters.get("certificate") );
        onOpenCallback = (Function) parameters.get("onOpen");
        onMessageCallback = (Function) parameters.get("onMessage");
        onCloseCallback = (Function) parameters.get("onClose");
        onErrorCallback = (Function) parameters.get("onError");

        if (sUrl != null){
            // Trimming happens before the empty check, so a whitespace-only URL is rejected like a
            // missing one.
            sUrl = sUrl.trim();
        }

        if (TextUtils.isEmpty(sUrl)){
            throw new IllegalArgumentException("WebSocket(): Error, sUrl == null");
        }

        if (!TextUtils.isEmpty(tmpCert)){
            IXoneAndroidApp app = getApp();
            // Resolves the certificate name against the app name and execution path; getApp
            // requires the application context to implement IXoneAndroidApp.
            fCertificate = Utils.getFile(
                    app.getAppName(),
                    app.getExecutionPath(),
                    tmpCert,
                    false,
                    5
            );

            // Both checks throw during construction, so no connect is attempted with a bad
            // certificate path.
            if (!fCertificate.exists()) {
                throw new IllegalArgumentException("WebSocket(): Error, certificate file " + fCertificate.getAbsolutePath() + " does not exist");
            }
            if (!fCertificate.isFile()) {
                throw new IllegalArgumentException("WebSocket(): Error, " + fCertificate.getAbsolutePath() + " is not a certificate file");
            }
        }

    }

    private void addJavascriptFunctions() {
        // close and send return the socket object, so script calls can be chained.
        ScriptableObject.putProperty(this, "close", new BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                close();
                return XOneWebSocket.this;
            }
        });

        ScriptableObject.putProperty(this, "send", new BaseFunction() {
            @Override
            public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                send(args);
                return XOneWebSocket.this;
            }
        });
    }

    private void setSecureCertificate() throws NoSuchAlgorithmException, KeyManagementException {
        Uri url = Uri.parse(this.sUrl);
        String scheme = url.getScheme();

        if (TextUtils.isEmpty(scheme)) return;
        if (scheme.compareTo("wss") != 0 && scheme.compareTo("https") != 0) return;
        if (fCertificate == null) return;
        // With no usable certificate file, the shared default client is kept.
        if (!fCertificate.isFile()) return;

        // Trust manager that accepts only certificates whose public key pin matches the configured file
        X509TrustManager[] pinningTrustManagers = new X509TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        isCertificateValid(fCertificate, chain);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        isCertificateValid(fCertificate, chain);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };

        SSLContext sslContext = getNewSslContext();
        // No key managers or random source are supplied, so the provider's defaults are used for
        // them.
        sslContext.init(null, pinningTrustManagers, null);
        // The context and trust managers are set on a client owned by this socket, so they do not
        // affect other connections.
        client = new AsyncHttpClient(AsyncServer.getDefault());
        client.getSSLSocketMiddleware().setSSLContext(sslContext);
        client.getSSLSocketMiddleware().setTrustManagers(pinningTrustManagers);
    }

    @NonNull
    public static SSLContext getNewSslContext() throws NoSuchAlgorithmException {
        SSLContext sslContext;
        try {
            // Tries TLSv1.3 first and falls back to generic TLS; if TLS is also missing, the
            // NoSuchAlgorithmException propagates.
            sslContext = SSLContext.getInstance("TLSv1.3");
        } catch (NoSuchAlgorithmException ex) {
            Utils.DebugLog("XoneJavaScript", "TLSv1.3 provider not found. Retrying with TLS.");
            sslContext = SSLContext.getInstance("TLS");
        }
        return sslContext;
    }

    public static void isCertificateValid(File fCertificate, X509Certificate[] chain) throws CertificateException {
        try {
            // An in-memory keystore is rebuilt from the file on every check; load(null) creates it
            // empty.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null);
            int certCount = getKeyStoreFromCertificateFile(fCertificate, keyStore);
            // Only the first certificate in the file, under alias "0", is used as the pin. If the
            // file holds none, the lookup fails and the check ends in the exception below.
            String ksPin = getPinFromCertificate(keyStore.getCertificate("0"));

            // Walks the chain from index 0. Each certificate must be within its validity dates,
            // each earlier one must verify against the next one's key, and the check passes at the
            // first pin match. With [leaf, intermediate, root] and a pin matching the
            // intermediate, the root is never examined.
            for(int i = 0; i < chain.length; ++i) {
                chain[i].checkValidity();
                if (i > 0)
                    chain[i - 1].verify(chain[i].getPublicKey());
                if (ksPin.compareTo(getPinFromCertificate(chain[i])) == 0) return;
            }
        } catch (Exception ex) {
            // Any failure, whether a load error, an expired certificate or a bad signature, falls
            // through to the CertificateException below. So does a chain with no match, including
            // an empty one.
            ex.printStackTrace();
        }

        throw new CertificateException("Certificate check failed");
    }

    public static String getPinFromCertificate(Certificate cert) throws NoSuchAlgorithmException {
        // The pin is uppercase hex of the SHA-1 digest of the encoded public key: 20 bytes, giving
        // 40 characters.
        MessageDigest md = MessageDigest.getInstance("SHA1");
        PublicKey publicKey = cert.getPublicKey();
        byte[] publicKeyBytes = publicKey.getEncoded();
        md.update(publicKeyBytes);
        return bytesToHex(md.digest());
    }

    public static int getKeyStoreFromCertificateFile(File file, KeyStore ks) throws IOException, CertificateException, KeyStoreException {
        FileInputStream caInput = null;
        BufferedInputStream bis = null;
        int certCount = 0;

        try {
            caInput = new FileInputStream(file);
            bis = new BufferedInputStream(caInput);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Parses certificates back to back while bytes remain, storing them under aliases "0",
            // "1" and so on, and returns how many were stored.
            while (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                ks.setCertificateEntry(String.valueOf(certCount), cert);
                ++certCount;
            }
        } finally {
            // Closes the streams even when parsing throws.
            Utils.closeSafely(bis, caInput);
        }

        return certCount;
    }

    private IXoneAndroidApp getApp(){
        return (IXoneAndroidApp)context;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF stops sign extension: the byte 0xAF is -81, becomes v = 175, and
            // gives 'A' from its high nibble 10 and 'F' from its low nibble 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARACTERS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARACTERS[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void onCompleted(Exception ex, WebSocket connWebSocket) {
        // On a failed connect, only onError runs and ws stays null.
        if (ex != null) {
            ex.printStackTrace();
            try {
                XOneJavascript.run(onErrorCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        // Stores the socket and registers this object for text, binary and close events before
        // onOpen runs.
        ws = connWebSocket;

        ws.setStringCallback(this);
        ws.setDataCallback(this);
        ws.setClosedCallback(this);

        try {
            XOneJavascript.run(onOpenCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStringAvailable(String msg) {
        if (onMessageCallback != null){
            try {
                // Passes the text as the only argument, and is skipped when onMessage was not
                // given.
                XOneJavascript.run(onMessageCallback, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCompleted(Exception error) {
        // onClose gets null on a clean close; otherwise it gets the error message, or the class
        // name such as "IOException" when the message is empty.
        String msg = null;

        if (error != null) {
            msg = error.getMessage();
            if (TextUtils.isEmpty(msg)){
                msg = error.getClass().getSimpleName();
            }
        }

        try {
            XOneJavascript.run(onCloseCallback, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binary frames are received and discarded.
     */
    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList byteBufferList) {

    }

    public void send(Object... args) {
        // Sends only the first argument, converted to a string; any further arguments are ignored.
        String msg = StringUtils.SafeToString(args[0]);
        ws.send(msg);
    }

    public void close() {
        if (ws == null) return;

        // Calls end before close on the same socket.
        ws.end();
        ws.close();
    }

    @Override
    public Object Invoke(String s, int i, Object[] objects) throws Exception {
        // Returns null for any name; scripts reach send and close only through the JavaScript
        // properties.
        return null;
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
