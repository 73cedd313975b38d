/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * outcome of an operation run through RequestManager.
 */
package com.lorlavan.tpvvinapplibrary.callback;

public interface ResultCallback<R> {
    void onSuccess(R result);

    void onError(R result);
}
