/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * presenter of the direct payment screen. The gateway client declines every payment, so the screen
 * closes and the merchant callback gets the error.
 */
package com.lorlavan.tpvvinapplibrary.directPayment;

import android.content.Context;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.RequestManager;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.directPayment.data.remote.PaymentGateway;
import com.lorlavan.tpvvinapplibrary.network.PayloadEncoder;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.ResponseEnvelope;

final class DirectPaymentPresenter implements DirectPaymentContract.PaymentActions {
    private final DirectPaymentContract.PaymentView view;
    private final PaymentGateway gateway;

    DirectPaymentPresenter(RequestManager executor, DirectPaymentContract.PaymentView view, PaymentGateway gateway, Context context) {
        this.view = view;
        this.gateway = gateway;
    }

    @Override
    public void submitPayment(String cardNumber, String cvv, String expiration) {
        view.showProgress();
        gateway.pay(cardNumber, cvv, expiration, new PayloadEncoder.ServiceCallback() {
            @Override
            public void onResponse(Object o) {
                ResponseEnvelope response = (ResponseEnvelope) o;
                view.onPaymentFinished();
                TPVV.mCallback.paymentResultKO(new ErrorResponse(response.code, response.description));
            }

            @Override
            public void onError(Object o) {
                view.onPaymentFinished();
                TPVV.mCallback.paymentResultKO((ErrorResponse) o);
            }
        });
    }

    @Override
    public void cancel() {
        TPVV.mCallback.paymentResultKO(new ErrorResponse(TPVVConstants.DECLINED_CODE, "Operación cancelada"));
    }
}
