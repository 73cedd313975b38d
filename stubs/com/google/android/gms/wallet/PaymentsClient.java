/*
 * Stand-in for Google Play services wallet (com.google.android.gms.wallet.PaymentsClient), which is
 * not served. Billing stand-in: it answers not ready to pay and loads no payment data, unless a
 * test has called setTestPaymentData() with the payment data JSON to hand back.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static volatile String sTestPaymentData;

    PaymentsClient() {
    }

    /**
     * For tests only: a non-null JSON makes the client ready to pay and hands that JSON back as the
     * payment data; null restores the unpaid answer.
     */
    public static void setTestPaymentData(String sJson) {
        sTestPaymentData = sJson;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(sTestPaymentData != null);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        String sJson = sTestPaymentData;
        if (sJson == null)
            return Tasks.forCanceled();
        return Tasks.forResult(new PaymentData(sJson));
    }
}
