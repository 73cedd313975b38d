/*
 * Pairs the payment screen with its presenter: the actions submit card data or cancel, and the
 * view shows progress or closes.
 */
package com.lorlavan.tpvvinapplibrary.directPayment;

import com.lorlavan.tpvvinapplibrary.CloseableView;

public interface DirectPaymentContract {
    public interface PaymentView extends CloseableView {
        void showProgress();
    }

    public interface PaymentActions {
        void submitPayment(String cardNumber, String cvv, String expiration);
        void cancel();
    }
}
