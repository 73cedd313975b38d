/*
 * Stand-in for kobjects' Base64 (org.kobjects.base64.Base64), which ships inside the kSOAP2 jar and
 * is not served. Standard Base64 through the platform's encoder.
 */
package org.kobjects.base64;

public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
