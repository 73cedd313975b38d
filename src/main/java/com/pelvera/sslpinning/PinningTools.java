package com.pelvera.sslpinning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.sslsocketfactories.SSLSocketFactoryEx;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate pinning for HttpsURLConnection. A pin is the SHA-1 of a certificate's DER-encoded
 * public key in uppercase hex (40 characters), the same pin the script WebSocket compares. A server
 * is trusted when a certificate of the chain it presents has one of the pins and every certificate
 * up to it is in date and signed by the next one; host names are still checked by the connection's
 * default verifier.
 */
public class PinningTools {
    /**
     * Uppercase digits because pins are compared as exact strings, so a pin written in lowercase
     * hex never matches.
     */
    private static final char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();

    private PinningTools() {
    }

    @NonNull
    public static String[] getPinsFromCertificateFile(@NonNull String sCertificatePath) throws IOException, CertificateException, NoSuchAlgorithmException {
        return getPinsFromCertificateFile(new File(sCertificatePath));
    }

    /**
     * One pin per certificate in the file, in file order. The file may hold several PEM or DER
     * certificates one after another.
     */
    @NonNull
    public static String[] getPinsFromCertificateFile(@NonNull File fCertificate) throws IOException, CertificateException, NoSuchAlgorithmException {
        ArrayList<Certificate> lstCertificates = SslTools.getCertificates(fCertificate);
        String[] pins = new String[lstCertificates.size()];

        for (int i = 0; i < pins.length; i++)
            pins[i] = getPin(lstCertificates.get(i));

        return pins;
    }

    /**
     * The URL must be https. With a null proxy the connection is opened directly.
     */
    @NonNull
    public static HttpsURLConnection getPinnedHttpsURLConnection(@NonNull Context context, @NonNull String[] pins, @NonNull URL url, @Nullable Proxy proxy)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        // The cast throws ClassCastException when the URL does not give an HTTPS connection, such
        // as a plain http URL.
        HttpsURLConnection con = (HttpsURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));

        // A fresh context per connection with only the pinning trust manager, so the platform CA
        // store takes no part in the decision.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new PinningTrustManager(pins)}, null);
        // Only the socket factory is replaced; the host name verifier stays the connection's
        // default.
        con.setSSLSocketFactory(new SSLSocketFactoryEx(sslContext.getSocketFactory()));

        return con;
    }

    @NonNull
    private static String getPin(@NonNull Certificate cert) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA1");
        // Hashes the encoded public key, not the whole certificate, so a certificate reissued with
        // the same key keeps its pin; SHA-1 gives 20 bytes, hence 40 hex characters.
        byte[] digest = md.digest(cert.getPublicKey().getEncoded());

        char[] hexChars = new char[digest.length * 2];
        for (int j = 0; j < digest.length; j++) {
            // The mask turns the signed byte into 0..255: byte 0xAB (-85) gives 171, written as
            // 'A' (171 >>> 4 = 10) and 'B' (171 & 0x0F = 11); unmasked, a negative byte would
            // index out of bounds.
            int v = digest[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARACTERS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARACTERS[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static class PinningTrustManager implements X509TrustManager {
        private final List<String> lstPins;

        PinningTrustManager(@NonNull String[] pins) {
            // An empty pin list rejects every chain.
            lstPins = Arrays.asList(pins);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String sAuthType) throws CertificateException {
            checkPins(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String sAuthType) throws CertificateException {
            checkPins(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        /**
         * Walks up from the leaf at index 0 and stops at the first pinned certificate, so
         * certificates above it are not checked; an empty chain falls through to the failure.
         */
        private void checkPins(X509Certificate[] chain) throws CertificateException {
            try {
                for (int i = 0; i < chain.length; i++) {
                    X509Certificate cert = chain[i];
                    cert.checkValidity();
                    if (i > 0)
                        chain[i - 1].verify(cert.getPublicKey());
                    if (lstPins.contains(getPin(cert)))
                        return;
                }
            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
                throw new CertificateException(e);
            }

            throw new CertificateException("Certificate pinning failure: no pin of the server chain matches");
        }
    }
}
