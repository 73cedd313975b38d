/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: an
 * operation run by RequestManager. It takes a request (a PaymentListener) and reports its outcome
 * (a PaymentOutcome) through resultCallback.
 */
package com.lorlavan.tpvvinapplibrary;

public abstract class PaymentOperation<Q extends PaymentOperation.PaymentListener, R extends PaymentOperation.PaymentOutcome> {
    protected OutcomeCallback<R> resultCallback;

    public abstract void execute(Q request);

    public interface PaymentListener {
    }

    public interface PaymentOutcome {
    }

    public interface OutcomeCallback<R> {
        void onSuccess(R result);

        void onFailure(R result);
    }
}
