/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * request sent to the gateway for a web view payment.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.request;

public final class RequestEnvelope {
    public MerchantRequest request;
    public String terminal;
    public String merchantCode;
    public String packageName;
}
