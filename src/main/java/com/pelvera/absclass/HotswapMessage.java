/*
 * Base for messages that serialize to JSON with a command entry, plus static helpers for building
 * JSON. put skips incomplete input and converts object arrays to nested JSON arrays. merge
 * combines several objects into a fresh one. Subclasses extend toJsonObject, and the string and
 * byte forms are built from it.
 */
package com.pelvera.absclass;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class HotswapMessage {
    /**
     * Written under the key "command"; when it is null or empty, put leaves the key out.
     */
    protected String sCommand;

    /**
     * Does nothing when the target is null, the name is empty or the value is null, and rethrows
     * JSONException unchecked so callers need no try block.
     */
    public static void put(JSONObject CurObj, String name, Object value) {
        if (CurObj == null || TextUtils.isEmpty(name) || value == null) return;
        try {
            CurObj.put(name, value.getClass().isArray() ? HotswapMessage.toJsonArray((Object[]) value) : value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Recurses into nested arrays, so an element {1,{2,3}} becomes [1,[2,3]].
     */
    private static JSONArray toJsonArray(Object[] objArray) throws JSONException {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < objArray.length; i++) {
            Object val = objArray[i];
            if (val.getClass().isArray()) {
                val = toJsonArray((Object[]) val);
            }
            ja.put(i, val);
        }

        return ja;
    }

    /**
     * Subclasses can override this to add fields beside "command".
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject retval = new JSONObject();
        put(retval, "command", sCommand);
        return retval;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public byte[] toJsonByteArray() throws JSONException {
        // getBytes() with no argument uses the platform default charset.
        return toJsonString().getBytes();
    }

    /**
     * Null arguments are skipped, and a key found in a later object overwrites an earlier one:
     * merging {a:1} with {a:2,b:3} gives {a:2,b:3}.
     */
    public static JSONObject merge(JSONObject... jsonObjects) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        for (JSONObject obj : jsonObjects) {
            if (obj != null) {
                Iterator<String> it = obj.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    jsonObject.put(key, obj.get(key));
                }
            }
        }

        return jsonObject;
    }

}
