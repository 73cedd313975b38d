/*
 * Stand-in for Google Play services wallet (com.google.android.gms.wallet.PaymentDataRequest),
 * which is not served. Keeps the request JSON as given.
 */
package com.google.android.gms.wallet;

public final class PaymentDataRequest {
    private final String sJson;

    private PaymentDataRequest(String sJson) {
        this.sJson = sJson;
    }

    public static PaymentDataRequest fromJson(String sJson) {
        return new PaymentDataRequest(sJson);
    }

    public String toJson() {
        return sJson;
    }
}
