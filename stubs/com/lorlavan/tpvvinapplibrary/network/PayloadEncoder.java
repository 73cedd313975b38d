/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: pairs
 * the request sender with the callbacks a gateway answer goes to.
 */
package com.lorlavan.tpvvinapplibrary.network;

import com.lorlavan.tpvvinapplibrary.network.http.RequestFactory;

public final class PayloadEncoder {
    public final RequestFactory sender;

    private PayloadEncoder(RequestFactory sender) {
        this.sender = sender;
    }

    public static PayloadEncoder encode(RequestFactory sender) {
        return new PayloadEncoder(sender);
    }

    public interface ServiceCallback {
        void onResponse(Object response);

        void onError(Object error);
    }
}
