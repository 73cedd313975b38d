/*
 * Runs one HTTP request on its own thread and collects the response body into a byte buffer that
 * callers poll after start(). The constructor fixes the URL, method and body, and run() chooses
 * how the connection is opened: with certificate pins read from a local file, through
 * doTrustAllHosts, or the default way with SSLSocketFactoryEx. It then sends headers and any POST
 * body and reads the reply. Callers check isFinished(), then getBuffer() and
 * getAndClearLastException(), and the volatile fields carry these results across threads. A status
 * other than 200 becomes a JsonHttpResponseCodeException carrying the server's error body.
 */
package com.pelvera.db.json;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.ssl.UnsafeTrustManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.sslpinning.PinningTools;
import com.pelvera.sslsocketfactories.SSLSocketFactoryEx;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import xone.utils.ByteArrayBuffer;

public class JsonDownloadThread extends Thread {
    private static final String TAG = "JsonDownloadThread";
    private final Context context;
    /**
     * Stays null if run() stops before the status code is read; otherwise it is created empty and
     * then filled in 255-byte reads.
     */
    private volatile ByteArrayBuffer babResponse;
    private final String sUrl,
            sRequestBody,
            sMethod,
            sContentType;
    private final List<Pair<String, String>> lstHeaders;
    /**
     * Set at the end of run(), also after a caught exception and when no connection is returned,
     * but left false when the thread is interrupted right after opening, since that path returns
     * before the final assignment.
     */
    private volatile boolean bFinished;
    private final boolean bIsCertificatePinningEnabled;
    private final File fLocalCertificate;
    private final boolean bAllowUnsafeCertificates;
    /**
     * Holds the failure from the run for getAndClearLastException; an InterruptedIOException that
     * is not a timeout is not stored.
     */
    private volatile Exception lastException;

    public JsonDownloadThread(@NonNull Context context,
                              @NonNull String sUrl,
                              @NonNull String sMethod,
                              String sRequestBody,
                              List<android.util.Pair<String, String>> lstHeaders,
                              boolean bIsCertificatePinningEnabled,
                              File fLocalCertificate,
                              boolean bAllowUnsafeCertificates,
                              String sContentType) {
        super("JsonDownloadThread");
        // Only the application context is kept; it is passed on to PinningTools when pinning is
        // enabled.
        this.context = context.getApplicationContext();
        this.sRequestBody = sRequestBody;
        // Uppercased once, so the later "GET" and "POST" comparisons also match input such as
        // "post".
        this.sMethod = sMethod.toUpperCase();
        if (this.sMethod.equals("GET") && this.sRequestBody != null)
            this.sUrl = sUrl + this.sRequestBody;
        else
            this.sUrl = sUrl;

        this.lstHeaders = lstHeaders;
        this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
        this.fLocalCertificate = fLocalCertificate;
        this.bAllowUnsafeCertificates = bAllowUnsafeCertificates;
        this.sContentType = sContentType;
    }

    public ByteArrayBuffer getBuffer() {
        return babResponse;
    }

    public boolean isFinished() {
        return bFinished;
    }

    @Override
    public void run() {

        InputStream is = null;
        OutputStream os = null;
        OutputStreamWriter os_writer = null;
        HttpURLConnection con = null;
        byte[] buff;

        try {

            URL url = new URL(sUrl);
            Utils.DebugLog(TAG, "URL: " + url.toString());
            Utils.DebugLog(TAG, "Method: " + sMethod);
            if (!TextUtils.isEmpty(sRequestBody))
                Utils.DebugLog(TAG, "Request body: " + sRequestBody);

            // If we enabled pinning
            if (isCertificatePinningEnabled()) {
                String[] amsCertPins = PinningTools.getPinsFromCertificateFile(fLocalCertificate);
                con = PinningTools.getPinnedHttpsURLConnection(context, amsCertPins, url, null);
            }

            // If unsafe certificates are allowed, any remote SSL certificate is accepted
            else if (isAllowingUnsafeCertificates()) {
                con = (HttpURLConnection) url.openConnection();
                // For a plain http URL doTrustAllHosts returns the connection unchanged.
                con = doTrustAllHosts(con);
            }

            // Otherwise, open connection the regular way (supporting non-SSL connections)
            else {
                con = (HttpURLConnection) url.openConnection();
                con = SSLSocketFactoryEx.applySecureSocketFactoryIfNeeded(con);
            }

            // An interrupted thread stops without being marked as finished
            if (interrupted())
                return;

            // Ends the run as finished with babResponse still null and no exception recorded, so
            // callers get neither data nor error.
            if (con == null) {
                bFinished = true;
                return;
            }

            // Output must be enabled before getOutputStream is called below; other methods send no
            // body.
            if (sMethod.equals("POST"))
                con.setDoOutput(true);

            con.setRequestMethod(sMethod);
            // nos identificamos
            con.setRequestProperty("User-Agent",
                    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            //Para tener preferencia de idioma castellano pero en caso de que no hubiera usar generado por el servidor
            con.setRequestProperty("Content-Language", "es");
            con.setRequestProperty("Cache-Control", "no-cache");

            // Caller headers are set after the defaults, so one with the same name replaces
            // User-Agent, Content-Language or Cache-Control.
            if (lstHeaders != null && lstHeaders.size() > 0) {
                for (int i = 0; i < lstHeaders.size(); i++)
                    con.setRequestProperty(lstHeaders.get(i).first, lstHeaders.get(i).second);
            }

            con.setDefaultUseCaches(false);
            // Only the connect timeout is set, 60 seconds; reads use the connection's default.
            con.setConnectTimeout(60000);

            if (sMethod.equals("POST")) {
                // A POST with a null body sends only a text/plain content type and no payload.
                if (sRequestBody != null) {
                    // getBytes() and the OutputStreamWriter below both use the platform default
                    // charset, so the length header matches the bytes written.
                    buff = sRequestBody.getBytes();
                    con.setRequestProperty("content-length",
                            String.valueOf(buff.length));
                    con.setRequestProperty("content-type", sContentType);

                    os = con.getOutputStream();
                    os_writer = new OutputStreamWriter(os);
                    os_writer.write(sRequestBody);
                    os_writer.flush();
                } else
                    con.setRequestProperty("content-type", "text/plain");
            }

            // Created before the status is read, so an error status leaves an empty, non-null
            // buffer.
            babResponse = new ByteArrayBuffer(0);

            int iResponse = con.getResponseCode();

            // Any status but 200, including 201 or 204, is treated as an error; throwNew always
            // throws, so the catch below stores the exception and the return is not reached.
            if (iResponse != HttpURLConnection.HTTP_OK) {
                JsonHttpResponseCodeException.throwNew(iResponse, getConnectionErrorMessage(con));
                return;
            }

            is = con.getInputStream();
            buff = new byte[255];
            int nRead;

            while (-1 != (nRead = is.read(buff))) {
                babResponse.append(buff, 0, nRead);
            }

            Utils.DebugLog(TAG, babResponse);
        } catch (InterruptedIOException ex) {
            // A timeout is reported to the caller, while other interrupted I/O is treated as a
            // cancellation and leaves lastException as it was.
            if (ex instanceof SocketTimeoutException)
                lastException = ex;
        } catch (Exception ex) {
            lastException = ex;
        } finally {
            // Runs on every exit, including the early returns after an interrupt or a null
            // connection.
            Utils.disconnectSafely(con);
            Utils.closeSafely(is, os, os_writer);
        }
        bFinished = true;
    }

    @NonNull
    private String getConnectionErrorMessage(@Nullable final HttpURLConnection con) {
        // Returns the error body the server sent, or an empty string when there is no connection,
        // no error stream or a read failure, so the exception message can still be built.
        if (con == null)
            return "";

        InputStream inputStream = con.getErrorStream();

        if (inputStream == null)
            return "";
        try {
            byte[] buff = new byte[255];
            ByteArrayBuffer temp = new ByteArrayBuffer(0);
            int nRead;
            while (-1 != (nRead = inputStream.read(buff)))
                temp.append(buff, 0, nRead);

            // Decoded with the platform default charset.
            return new String(temp.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            Utils.closeSafely(inputStream);
        }
    }

    public boolean isCertificatePinningEnabled() {
        return bIsCertificatePinningEnabled;
    }

    public boolean isAllowingUnsafeCertificates() {
        return bAllowUnsafeCertificates;
    }

    /**
     * Hands out the stored failure once; a second call returns null.
     */
    public Exception getAndClearLastException() {
        Exception result = lastException;
        lastException = null;
        return result;
    }

    @NonNull
    private static HttpURLConnection doTrustAllHosts(@NonNull final HttpURLConnection connection) throws NoSuchAlgorithmException, KeyManagementException {

        // Only HTTPS connections get the custom socket factory and host-name verifier.
        if (!(connection instanceof HttpsURLConnection)) {
            return connection;
        }

        HttpsURLConnection con = (HttpsURLConnection) connection;
        // Create a trust manager that does not validate certificate chains
        // Install the all-trusting trust manager
        final SSLContext sc = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered.
        sc.init(null, new UnsafeTrustManager[]{new UnsafeTrustManager()}, new java.security.SecureRandom());

        con.setSSLSocketFactory(sc.getSocketFactory());
        // UnsafeHostnameVerifier accepts any host name.
        con.setHostnameVerifier(new UnsafeHostnameVerifier());

        return con;
    }
}
