/*
 * Volley request that always POSTs the given form parameters and turns the response body into an
 * instance of the given class with Gson. Parsing runs in parseNetworkResponse on Volley's worker
 * thread. A success reaches the listener through deliverResponse, while a bad encoding or
 * malformed JSON becomes a ParseError for the error listener.
 */
package com.lorlavan.tpvvinapplibrary.network;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public final class GsonRequest<T> extends Request<T> {
    private final Gson gson = new Gson();
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Class<T> responseType;
    private final Response.Listener<T> listener;

    /**
     * Headers are always null here, so getHeaders falls back to Volley's defaults. Params may be
     * null, in which case getParams returns the superclass default.
     */
    public GsonRequest(String url, Class<T> responseType, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.responseType = responseType;
        this.headers = null;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> customHeaders = this.headers;
        return customHeaders != null ? customHeaders : super.getHeaders();
    }

    @Override
    protected final Map<String, String> getParams() throws AuthFailureError {
        Map<String, String> customParams = this.params;
        return customParams != null ? customParams : super.getParams();
    }

    @Override
    protected final void deliverResponse(T response) {
        this.listener.onResponse(response);
    }

    @Override
    protected final Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, with Volley's ISO-8859-1 fallback
            // when none is given. The cache entry is derived from the response headers.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(this.gson.fromJson(json, this.responseType), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
