/*
 * Adds device identity to the base JSON: type "device" and the device ID under both "uid" and
 * "id".
 */
package com.pelvera.replicator.messages;

import android.content.Context;

import com.pelvera.android.utils.Utils;

import org.json.JSONObject;

public class DeviceMessage extends BaseMessage {
	private final String sDeviceId;
	
	/**
	 * Takes the device ID from the context.
	 */
	public DeviceMessage(Context context, String command) {
		this(command, Utils.getDeviceId(context));
	}
	
	public DeviceMessage(String command, String deviceID) {
		super(command);
		sDeviceId = deviceID;
	}

	@Override
	public JSONObject toJsonObject() {
		JSONObject json = super.toJsonObject();
		
		put(json, "type", "device");
		put(json, "uid", sDeviceId);
		put(json, "id", sDeviceId);
		
		return json;
	}
}
