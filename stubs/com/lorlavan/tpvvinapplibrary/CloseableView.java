/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: a
 * payment screen that closes once the payment is over.
 */
package com.lorlavan.tpvvinapplibrary;

public interface CloseableView {
    void onPaymentFinished();
}
