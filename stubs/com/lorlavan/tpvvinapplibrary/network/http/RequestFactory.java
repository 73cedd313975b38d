/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: the
 * payment gateway's client. A plain stand-in: no gateway is contacted, and every request is
 * answered declined (TPVVConstants.DECLINED_CODE).
 */
package com.lorlavan.tpvvinapplibrary.network.http;

import android.content.Context;

import com.lorlavan.tpvvinapplibrary.TPVVConstants;
import com.lorlavan.tpvvinapplibrary.network.ForwardingCallback;

import org.json.JSONObject;

public final class RequestFactory {
    private RequestFactory() {
    }

    public static RequestFactory create(Context context) {
        return new RequestFactory();
    }

    public void send(String sUrl, JSONObject body, ForwardingCallback callback) {
        callback.onResponse("{\"code\":\"" + TPVVConstants.DECLINED_CODE + "\",\"desc\":\"" + TPVVConstants.DECLINED_DESCRIPTION + "\"}");
    }
}
