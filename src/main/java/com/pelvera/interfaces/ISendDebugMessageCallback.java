/*
 * Sends debug data as a JSONObject; sending may fail with IOException or JSONException.
 */
package com.pelvera.interfaces;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface ISendDebugMessageCallback {
	void send(JSONObject data) throws IOException, JSONException;
}
