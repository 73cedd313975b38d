/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: sends
 * a direct (card) payment through the gateway client, which answers declined.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.data.remote;

import com.lorlavan.tpvvinapplibrary.network.ForwardingCallback;
import com.lorlavan.tpvvinapplibrary.network.PayloadEncoder;

public final class PaymentGateway {
    private final PayloadEncoder encoder;

    public PaymentGateway(PayloadEncoder encoder) {
        this.encoder = encoder;
    }

    public void pay(String sCardNumber, String sCvv, String sExpiration, PayloadEncoder.ServiceCallback callback) {
        // The stand-in client contacts no gateway, so no URL or card data is handed to it
        encoder.sender.send(null, null, new ForwardingCallback(encoder, callback));
    }
}
