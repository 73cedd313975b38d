/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: runs a
 * PaymentOperation and hands its outcome to the caller's ResultCallback. The stand-in's operations
 * do no I/O, so they run on the calling thread.
 */
package com.lorlavan.tpvvinapplibrary;

import com.lorlavan.tpvvinapplibrary.callback.ResultCallback;

public final class RequestManager {
    private static final RequestManager INSTANCE = new RequestManager();

    private RequestManager() {
    }

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    public static RequestManager getRequestQueue() {
        return INSTANCE;
    }

    public <R extends PaymentOperation.PaymentOutcome, Q extends PaymentOperation.PaymentListener> void execute(PaymentOperation<Q, R> operation, Q request, final ResultCallback<R> callback) {
        operation.resultCallback = new PaymentOperation.OutcomeCallback<R>() {
            @Override
            public void onSuccess(R result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(R result) {
                callback.onError(result);
            }
        };
        operation.execute(request);
    }
}
