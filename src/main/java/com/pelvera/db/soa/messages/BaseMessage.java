/*
 * Base for JSON messages: each instance gets a fresh id at construction and a command that may be
 * empty. toJsonObject writes "cmd" and "id" only when non-empty, and subclasses call it first and
 * add their own keys through the static put helpers, which skip null or empty input and turn
 * object arrays into nested JSONArrays.
 */
package com.pelvera.db.soa.messages;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public abstract class BaseMessage {
    public static final String ID_TAG = "id";
    public static final String COMMAND_TAG = "cmd";

    private String sID;

    protected String sCommand;
    public BaseMessage(){
        sCommand = "";
        sID = generateTransacID();
    }

    public BaseMessage(String command) {
        this.sCommand = command;
        sID = generateTransacID();
    }

    public static void put(JSONObject jsonObject, Bundle bundle) {
        JsonUtils.fromBundle(jsonObject, bundle);
    }

    public static void put(JSONObject json, String key, Object value) {
        // A null object, empty key or null value leaves the JSON unchanged instead of adding a
        // null entry; JSONException is rethrown unchecked.
        if (json == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }

        try {
            json.put(key, value.getClass().isArray() ? toJsonArray((Object[]) value) : value);
        } catch (JSONException jsonWriteException) {
            throw new RuntimeException(jsonWriteException);
        }
    }

    private static JSONArray toJsonArray(Object[] array) throws JSONException {
        JSONArray result = new JSONArray();
        Object currentValue;
        Object convertedValue;
        for (int i = 0; i < array.length; i++) {
            currentValue = array[i];
            // Nested arrays recurse, so a String[][] becomes an array of arrays; elements must be
            // non-null because getClass is called on each.
            convertedValue =  currentValue.getClass().isArray() ? toJsonArray((Object[]) currentValue) : currentValue ;// call itself recursively
            result.put(i, convertedValue);
        }
        return result;
    }

    public JSONObject toJsonObject(){
        JSONObject json = new JSONObject();
        if(!TextUtils.isEmpty(sCommand)){
            BaseMessage.put(json, COMMAND_TAG, sCommand);
        }

        if(!TextUtils.isEmpty(sID)){
            BaseMessage.put(json, ID_TAG, sID);
        }

        return json;
    };

    public String toJsonString(){
        return toJsonObject().toString();
    }

    public byte[] toJsonByteArray(){
        // Encoded with the platform default charset.
        return toJsonString().getBytes();
    }

    private String generateTransacID(){
        StringBuffer id = new StringBuffer();
        UUID uuid = UUID.randomUUID();
        String uuidStr = uuid.toString();
        // Keeps the first 20 of the 36 UUID characters: the first three groups, their three
        // hyphens and one character of the fourth group.
        id.append(uuidStr.substring(0, 20));
        return  id.toString();
    }

    public String getID(){
        return sID;
    }
    public String getCommand(){
        return sCommand;
    }
}
