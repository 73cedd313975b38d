/*
 * Performs one HTTP GET or POST on a background thread and hands the result to script callbacks.
 * The constructor stores the request settings and captures the script's current self object. run
 * picks runGetRequest or runPostRequest by method name. Each applies headers and certificate
 * rules, reads the whole body, and returns it with the response headers only for status 200 and a
 * non-empty body. Any exception or null result sends the status code and an error description to
 * the failure callback. Both callbacks run with self set to the captured object, and errors thrown
 * by a callback go to handleError.
 */
package com.pelvera.android.script.threads;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.data.HttpResponse;
import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.ByteArrayBuffer;

@SuppressWarnings("unused")
public class HttpThread extends Thread {
    private static final String TAG = "HttpThread";
    private final IXoneAndroidApp app;
    private final IXoneObject selfObject;
    private final String sMethod;
    private final String sUrl;
    private final int nConnectTimeout;
    private final int nReadTimeout;
    private final String sPostRequest;
    private final JSONObject jsonPostRequestHeaders;
    private final boolean bAllowUnsafeCertificates;
    private final ArrayList<Certificate> lstCertificates;
    private final Function callbackSuccess;
    private final Function callbackFailure;
    /**
     * Set only by run when a request throws. It stays null when a request returns null without
     * throwing, such as on an empty body.
     */
    private String sErrorDescription;
    /**
     * Written by the request methods once the server answers and passed to the failure callback.
     * It stays 0 if the failure happens before a status is read.
     */
    private int nHttpStatusCode;


    /**
     * Delegates with an empty post body and no headers. A POST made through this constructor still
     * takes the body-writing branch and sends Content-Length 0.
     */
    public HttpThread(@NonNull Context context, @NonNull String method, @NonNull String url, boolean bAllowUnsafeCertificates, @NonNull ArrayList<Certificate> lstCertificates, int connectTimeout, int readTimeout, @NonNull Function onSuccessCallback, @NonNull Function onErrorCallback) {
        this(context, method, url, bAllowUnsafeCertificates, lstCertificates, connectTimeout, readTimeout, "", null, null, onSuccessCallback, onErrorCallback);
    }

    public HttpThread(@NonNull Context context, @NonNull String method, @NonNull String url, boolean bAllowUnsafeCertificates, @NonNull ArrayList<Certificate> lstCertificates, int connectTimeout, int readTimeout, @Nullable String postRequest, @Nullable JSONObject postRequestHeaders, @Nullable JSONObject jsonPostRequest, @NonNull Function onSuccessCallback, @NonNull Function onErrorCallback) {
        super("HttpThread");
        this.app = (IXoneAndroidApp) context.getApplicationContext();
        // Read here, on the constructing thread, so callbacks later see the self that was current
        // when the thread was built, not whatever self is at callback time.
        this.selfObject = getSelfObject();
        this.sMethod = method;
        this.sUrl = url;
        this.bAllowUnsafeCertificates = bAllowUnsafeCertificates;
        // A null list becomes an empty one, so applySecurityConfig can test size without a null
        // check.
        if (lstCertificates != null) {
            this.lstCertificates = lstCertificates;
        } else {
            this.lstCertificates = new ArrayList<>();
        }
        this.nConnectTimeout = connectTimeout;
        this.nReadTimeout = readTimeout;
        // When both body arguments are given, the JSON object's text wins and postRequest is
        // ignored.
        if (jsonPostRequest != null) {
            this.sPostRequest = jsonPostRequest.toString();
        } else {
            this.sPostRequest = postRequest;
        }
        this.jsonPostRequestHeaders = postRequestHeaders;
        this.callbackSuccess = onSuccessCallback;
        this.callbackFailure = onErrorCallback;
    }

    @Nullable
    private IXoneObject getSelfObject() {
        // Returns null when the global self is absent or not an IXoneObject; invokeCallback then
        // exposes null as self.
        Object objectSelf = XOneJavascript.getGlobalScope().get("self");
        if (objectSelf instanceof IXoneObject) {
            return (IXoneObject)objectSelf;
        }
        return null;
    }

    @Override
    public void run() {
        HttpResponse httpResponse = null;
        try {
            // Matching is exact and case-sensitive: "get" throws and reaches the failure callback
            // as "IllegalArgumentException: Unknown connect method get".
            if (sMethod.compareTo("POST") == 0) {
                httpResponse = runPostRequest();
            } else if (sMethod.compareTo("GET") == 0) {
                httpResponse = runGetRequest(sUrl);
            } else {
                throw new IllegalArgumentException("Unknown connect method " + sMethod);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            // For example, a SocketTimeoutException with message "timeout" gives
            // "SocketTimeoutException: timeout". An empty or null message leaves just the class
            // name.
            sErrorDescription = exception.getClass().getSimpleName();
            if (!TextUtils.isEmpty(exception.getMessage())) {
                sErrorDescription = sErrorDescription + ": " + exception.getMessage();
            }
        }
        try {
            //Se ejecuta el callback correcto
            if (httpResponse != null) {
                invokeCallback(this.callbackSuccess, httpResponse.getResponse(), httpResponse.getResponseHeaders());
            } else {
                // Reached after an exception and also when a request returned null for an empty
                // body. In the second case the description is still null while the status code
                // holds the real status.
                invokeCallback(this.callbackFailure, nHttpStatusCode, sErrorDescription);
            }
        } catch (Exception e) {
            // Only exceptions raised while running a callback get here; request failures were
            // already routed to the failure callback.
            handleError(e);
        }
    }

    /**
     * Sets self in the function's parent scope to the captured object for the call and restores
     * the previous value in finally, even if the script throws. Other code sharing that scope then
     * sees its own self again. A function without a parent scope runs with no swap.
     */
    private void invokeCallback(@NonNull Function jsOnSuccess, @NonNull Object... objects) {
        Scriptable scope = jsOnSuccess.getParentScope();
        if (scope != null) {
            Object objSelfLastObject = ScriptableObject.getProperty(scope, "self");
            ScriptableObject.putProperty(scope, "self", this.selfObject);
            try {
                XOneJavascript.run(jsOnSuccess, objects);
            } finally {
                ScriptableObject.putProperty(scope, "self", objSelfLastObject);
            }
        } else {
            XOneJavascript.run(jsOnSuccess, objects);
        }
    }

    private void handleError(Exception e) {
        // Prefers the last edit view when it is an IXoneActivity, then the app's main entry, and
        // only prints the stack trace when neither exists.
        FragmentActivity activity = app.getLastEditView();
        if (activity instanceof IXoneActivity) {
            ((IXoneActivity) activity).handleError(e);
        } else {
            IMainEntry mainEntry = app.getMainEntry();
            if (mainEntry != null) {
                mainEntry.handleError(e);
            } else {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    public HttpResponse runPostRequest() throws IOException, JSONException, NoSuchAlgorithmException, KeyManagementException {
        HttpURLConnection httpurlconnection = null;
        InputStream inputstream = null;
        OutputStream outputstream = null;
        OutputStreamWriter outputstreamwriter = null;
        try {
            URL url = new URL(sUrl);
            httpurlconnection = (HttpURLConnection) url.openConnection();
            httpurlconnection.setDoOutput(true);
            httpurlconnection.setConnectTimeout(nConnectTimeout);
            httpurlconnection.setReadTimeout(nReadTimeout);
            httpurlconnection.setRequestMethod("POST");
            httpurlconnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            httpurlconnection.setRequestProperty("Content-Language", "es");
            httpurlconnection.setRequestProperty("Cache-Control", "no-cache");
            // A null body only comes from the long constructor with both body arguments null.
            // Nothing is written then, and only the content type differs.
            if (sPostRequest == null) {
                httpurlconnection.setRequestProperty("Content-Type", "text/plain");
                addHeaders(httpurlconnection, jsonPostRequestHeaders);
                applySecurityConfig(httpurlconnection);
            } else {
                // Counted in bytes of the platform default charset, the same charset the
                // OutputStreamWriter uses. "a=1&b=2" gives 7, and a non-ASCII character can count
                // as several bytes.
                httpurlconnection.setRequestProperty("Content-Length", String.valueOf(sPostRequest.getBytes().length));
                httpurlconnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Custom headers come after the defaults so they replace them. They come before
                // applySecurityConfig because that may connect, and request properties cannot be
                // set after connecting.
                addHeaders(httpurlconnection, jsonPostRequestHeaders);
                applySecurityConfig(httpurlconnection);
                outputstream = httpurlconnection.getOutputStream();
                outputstreamwriter = new OutputStreamWriter(outputstream);
                outputstreamwriter.write(sPostRequest);
                outputstreamwriter.flush();
            }
            httpurlconnection.setDefaultUseCaches(false);
            // Stored before the body is read so the failure callback still gets the code if
            // reading throws. getInputStream throws for statuses of 400 and above, so those arrive
            // as exceptions.
            nHttpStatusCode = httpurlconnection.getResponseCode();
            inputstream = httpurlconnection.getInputStream();
            byte buffer[] = new byte[255];
            int cantBytesLeidos;
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
            // Reads at most 255 bytes per call until end of stream. A 600-byte body takes at least
            // three reads, for example 255, 255 and 90.
            while (-1 != (cantBytesLeidos = inputstream.read(buffer))) {
                byteArrayBuffer.append(buffer, 0, cantBytesLeidos);
            }
            byte[] bytesRespuesta = byteArrayBuffer.toByteArray();
            // An empty body yields null rather than a response, even with status 200.
            if (bytesRespuesta.length == 0) {
                return null;
            }
            // Decoded with the platform default charset.
            String sResponse = new String(bytesRespuesta);
            //Copia de headers;
            Map<String, List<String>> responseHeaders = httpurlconnection.getHeaderFields();
            // Only exactly 200 counts as success. Any other code that reaches here with a body,
            // such as 201, becomes an IOException whose message is the body.
            if (nHttpStatusCode == 200)
                return new HttpResponse(sResponse, responseHeaders);
            else
                throw new IOException(sResponse);
        } finally {
            // Runs on every exit, including the early null return and thrown exceptions.
            Utils.disconnectSafely(httpurlconnection);
            Utils.closeSafely(inputstream, outputstream, outputstreamwriter);
        }
    }

    @Nullable
    public HttpResponse runGetRequest(String sUrl) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection httpurlconnection = null;
        String sRespuesta = null;
        InputStream inputstream = null;
        try {
            URL originalUrl = new URL(sUrl);
            httpurlconnection = (HttpURLConnection) originalUrl.openConnection();
            httpurlconnection.setRequestMethod("GET");
            httpurlconnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            httpurlconnection.setRequestProperty("Content-Language", "es");
            httpurlconnection.setRequestProperty("Cache-Control", "no-cache");
            httpurlconnection.setDefaultUseCaches(false);
            httpurlconnection.setConnectTimeout(nConnectTimeout);
            httpurlconnection.setReadTimeout(nReadTimeout);
            // Called after all request properties are set, because with a certificate list it
            // connects, and properties are fixed after that.
            applySecurityConfig(httpurlconnection);
            ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(0);
            nHttpStatusCode = httpurlconnection.getResponseCode();
            inputstream = httpurlconnection.getInputStream();
            byte buffer[] = new byte[255];
            int cantBytesLeidos;
            while (-1 != (cantBytesLeidos = inputstream.read(buffer))) {
                byteArrayBuffer.append(buffer, 0, cantBytesLeidos);
            }
            byte[] bytesRespuesta = byteArrayBuffer.toByteArray();
            if (bytesRespuesta.length == 0) {
                return null;
            }
            sRespuesta = new String(bytesRespuesta);
            //Copia de headers.
            Map<String, List<String>> responseHeaders = httpurlconnection.getHeaderFields();
            if (nHttpStatusCode == 200)
                return new HttpResponse(sRespuesta, responseHeaders);
            else
                throw new IOException(sRespuesta);
        } finally {
            Utils.disconnectSafely(httpurlconnection);
            Utils.closeSafely(inputstream);
        }
    }

    /**
     * Copies each key of the JSON object into a request header, read through getString, and
     * replaces any value already set under that key. A null object adds nothing.
     */
    private void addHeaders(HttpURLConnection httpurlconnection, JSONObject jsonHeadersRequest) throws JSONException {
        if (jsonHeadersRequest == null) {
            return;
        }
        Iterator<String> iAllKeys = jsonHeadersRequest.keys();
        while (iAllKeys.hasNext()) {
            String sKey = iAllKeys.next();
            String sValue = jsonHeadersRequest.getString(sKey);
            httpurlconnection.setRequestProperty(sKey, sValue);
        }
    }

    private void applySecurityConfig(HttpURLConnection httpurlconnection) throws KeyManagementException, NoSuchAlgorithmException, IOException {
        if (!(httpurlconnection instanceof HttpsURLConnection)) {
            return;
        }
        // The two options are rejected together before any connection is made. The
        // IllegalArgumentException reaches the failure callback through run.
        if (bAllowUnsafeCertificates && lstCertificates.size() > 0) {
            throw new IllegalArgumentException("Arguments allowUnsafeCertificates and certificates cannot be used together");
        }
        // Connects early to inspect the server chain. containsAll requires every certificate in
        // that chain to appear in the list, so a two-certificate chain with only the leaf listed
        // fails.
        if (lstCertificates.size() > 0) {
            httpurlconnection.connect();
            Certificate[] certificateChain = ((HttpsURLConnection) httpurlconnection).getServerCertificates();
            if (certificateChain != null && certificateChain.length > 0) {
                List<Certificate> lstCertificateChain = Arrays.asList(certificateChain);
                boolean bCertificateCheck = lstCertificates.containsAll(lstCertificateChain);
                if (!bCertificateCheck) {
                    // SecurityException is unchecked, so run's catch turns it into the failure
                    // callback with this message.
                    throw new SecurityException("Server certificate validation failed");
                }
            } else {
                throw new SecurityException("Server returned an empty certificate chain");
            }
        } else if (bAllowUnsafeCertificates) {
            // Used only when no certificate list was given; the connection is handed to
            // SslTools.doTrustAllHosts.
            SslTools.doTrustAllHosts(httpurlconnection);
        }
    }
}
