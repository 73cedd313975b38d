/*
 * Base for JSON messages: each instance holds a command and its own transaction ID, and
 * toJsonObject writes them under "cmd" and "transacid" for subclasses to extend.
 */
package com.pelvera.replicator.messages;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public abstract class BaseMessage {
	public final static String COMMAND_TAG = "cmd";
	public final static String TRANSACID_TAG = "transacid";

	private String sTransacid;
	protected String sCommand;

	public BaseMessage(String sCommand) {
		this.sCommand = sCommand;
		// A random UUID with underscores in place of hyphens, made once per message object.
		this.sTransacid = generateTransacID();
	}

	public static void put(JSONObject json, Bundle extras) {
		JsonUtils.fromBundle(json, extras);
	}
	
	/**
	 * Does nothing for a null object, empty name or null value; Object arrays become JSONArrays,
	 * and a JSONException is rethrown unchecked.
	 */
	public static void put(JSONObject json, String sName, Object oValue) {
		if (json == null || TextUtils.isEmpty(sName) || oValue == null) {
			return;
		}
		
		try {
			json.put(sName, oValue.getClass().isArray() ? toJsonArray((Object[]) oValue) : oValue);
		} catch (JSONException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Keeps element positions; nested Object arrays become nested JSONArrays recursively.
	 */
	private static JSONArray toJsonArray(Object[] oArray) throws JSONException {
		JSONArray jsonArr = new JSONArray();
		
		Object oElement;
		for (int iPos = 0; iPos < oArray.length; iPos++) {
			oElement = oArray[iPos];
			
			if (oElement.getClass().isArray()) {
				oElement = toJsonArray((Object[]) oElement);
			} 
			
			jsonArr.put(iPos, oElement);
		}
		
		return jsonArr;
	}
	
	public JSONObject toJsonObject() {
		JSONObject oJson = new JSONObject();

		if (!TextUtils.isEmpty(sCommand)) {
			put(oJson, COMMAND_TAG, sCommand);
		}
		
		if (!TextUtils.isEmpty(sCommand)) {
			put(oJson, TRANSACID_TAG, sTransacid);
		}
		
		return oJson;
	}
	
	private String generateTransacID() {
		return UUID.randomUUID().toString().replaceAll("-", "_");
	}

	public String getTransacid() {
		return sTransacid;
	}
}
