/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: turns
 * the gateway's JSON answer into a ResponseEnvelope and hands it, or the error, on.
 */
package com.lorlavan.tpvvinapplibrary.network;

import com.google.gson.Gson;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.ResponseEnvelope;

public final class ForwardingCallback {
    private final PayloadEncoder.ServiceCallback callback;

    public ForwardingCallback(PayloadEncoder encoder, PayloadEncoder.ServiceCallback callback) {
        this.callback = callback;
    }

    public void onResponse(String sJson) {
        callback.onResponse(new Gson().fromJson(sJson, ResponseEnvelope.class));
    }

    public void onError(ErrorResponse error) {
        callback.onError(error);
    }
}
