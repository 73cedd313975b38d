/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * merchant's callback for a payment's outcome.
 */
package com.lorlavan.tpvvinapplibrary;

public interface IPaymentResult {
    void paymentResultOK(ResultResponse result);

    void paymentResultKO(ErrorResponse error);
}
