package com.lorlavan.tpvvinapplibrary.directPayment.form;

/**
 * Form data: target URL, parameters and signature.
 */
public final class PaymentForm {
    public String url;
    public String parameters;
    public String signature;

    /** Creates a new PaymentForm with the provided data. */
    public PaymentForm(String url, String parameters, String signature) {
        // Stores the three values as given, without checks; the public fields stay writable
        // afterwards.
        this.url = url;
        this.parameters = parameters;
        this.signature = signature;
    }
}
