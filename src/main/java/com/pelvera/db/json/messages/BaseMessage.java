/*
 * Base for JSON messages carrying a command name and a random transaction id, written under the
 * "cmd" and "id" keys. Subclasses override toJsonObject, start from the super result and add their
 * own keys through the static put helpers, which skip null values and turn nested object arrays
 * into JSONArrays. toJsonString and toJsonByteArray both go through toJsonObject, so overrides
 * reach them too.
 */
package com.pelvera.db.json.messages;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public abstract class BaseMessage {
    public static final String	COMMAND_TAG			= "cmd",
                                ID_TAG				= "id";


    /**
     * First 20 characters of a random UUID string, made in each constructor; that prefix keeps the
     * UUID's first three hyphens.
     */
    private String				sID;
    protected String			sCommand;

    public BaseMessage() {
        sCommand = "";
        this.sID = generateTransacID();
    }

    public BaseMessage(String sCommand) {
        this.sCommand = sCommand;
        this.sID = generateTransacID();
    }


    public static void put(JSONObject json, Bundle values) {
        JsonUtils.fromBundle(json, values);
    }

    /**
     * A null json, an empty key or a null value is ignored rather than stored as JSON null; a
     * JSONException is rethrown unchecked.
     */
    public static void put(JSONObject json, String key, Object value) {
        if (json == null || TextUtils.isEmpty(key) || value == null)
            return;

        try {
            // Arrays are cast to Object[] and converted by toJsonArray, which recurses into nested
            // arrays.
            json.put(key, (value.getClass().isArray() ? toJsonArray((Object[])value) : value));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static JSONArray toJsonArray(Object[] values) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        Object element;
        for (int i = 0; i < values.length; i++) {
            element = values[i];
            // getClass() is called on each element, so the array must not hold nulls.
            if (element.getClass().isArray())
                element = toJsonArray((Object[])element);

            jsonArray.put(i, element);
        }
        return jsonArray;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        // An empty command or id leaves its key out.
        if (!TextUtils.isEmpty(sCommand))
            put(json, COMMAND_TAG, sCommand);

        if (!TextUtils.isEmpty(sID)) {
            put(json, ID_TAG, (sID));
        }
        return json;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }

    public byte[] toJsonByteArray() {
        // Encoded with the platform default charset.
        return toJsonString().getBytes();
    }

    private String generateTransacID() {
        return UUID.randomUUID().toString().substring(0, 20);
    }

    public String getID() {
        return sID;
    }

    public String getCommand() {
        return sCommand;
    }
}
