/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * merchant's entry point. It opens the library's web view payment screen, whose gateway client
 * (network.http.RequestFactory) answers every payment declined.
 */
package com.lorlavan.tpvvinapplibrary;

import android.content.Context;
import android.content.Intent;

import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity;

public final class TPVV {
    public static IPaymentResult mCallback;

    private TPVV() {
    }

    public static void doWebViewPayment(Context context, String order, double amount, String operationType, String identifier, String description, IPaymentResult callback) {
        mCallback = callback;
        TPVVConfiguration.order = order;
        // The gateway takes the amount in cents
        TPVVConfiguration.amount = String.valueOf(Math.round(amount * 100));
        TPVVConfiguration.operationType = operationType;
        TPVVConfiguration.identifier = identifier;
        TPVVConfiguration.description = description;

        Intent intent = new Intent(context, WebViewPaymentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
