/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: reads
 * the payment's outcome once the gateway's page has finished. The stand-in gateway declines every
 * payment, so the outcome is always declined.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.payment;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.PaymentOperation;
import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.PaymentResponse;

public final class PaymentMessages extends PaymentOperation<PaymentMessages.Request, PaymentMessages.Response> {
    @Override
    public void execute(Request request) {
        resultCallback.onFailure(new Response(new ErrorResponse(TPVVConstants.DECLINED_CODE, TPVVConstants.DECLINED_DESCRIPTION)));
    }

    public static final class Request implements PaymentListener {
        public final String url;

        public Request(String url) {
            this.url = url;
        }
    }

    public static final class Response implements PaymentOutcome {
        public PaymentResponse data;
        public ErrorResponse error;

        Response(ErrorResponse error) {
            this.error = error;
        }
    }
}
