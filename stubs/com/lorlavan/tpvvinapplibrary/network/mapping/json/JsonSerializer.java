/*
 * Stand-in for the missing gateway core of the payment library com.lorlavan.tpvvinapplibrary: maps a
 * request to JSON with Gson. The gateway's encryption and signature are not done, as the stand-in
 * gateway client sends nothing.
 */
package com.lorlavan.tpvvinapplibrary.network.mapping.json;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public final class JsonSerializer<T> {
    private final Class<T> type;

    public JsonSerializer(Class<T> type) {
        this.type = type;
    }

    public JSONObject serialize(T value) throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException {
        return new JSONObject(new Gson().toJson(value, type));
    }
}
