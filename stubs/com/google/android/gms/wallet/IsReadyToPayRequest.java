/*
 * Stand-in for Google Play services wallet (com.google.android.gms.wallet.IsReadyToPayRequest),
 * which is not served. Keeps the request JSON as given.
 */
package com.google.android.gms.wallet;

public final class IsReadyToPayRequest {
    private final String sJson;

    private IsReadyToPayRequest(String sJson) {
        this.sJson = sJson;
    }

    public static IsReadyToPayRequest fromJson(String sJson) {
        return new IsReadyToPayRequest(sJson);
    }

    public String toJson() {
        return sJson;
    }
}
