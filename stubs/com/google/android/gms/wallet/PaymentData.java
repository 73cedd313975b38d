/*
 * Stand-in for Google Play services wallet (com.google.android.gms.wallet.PaymentData), which is
 * not served. The payment data travels in the result intent as its JSON text.
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

    private final String sJson;

    PaymentData(String sJson) {
        this.sJson = sJson;
    }

    public static PaymentData getFromIntent(Intent data) {
        if (data == null)
            return null;
        String sJson = data.getStringExtra(EXTRA_PAYMENT_DATA);
        return sJson == null ? null : new PaymentData(sJson);
    }

    public String toJson() {
        return sJson;
    }
}
