/*
 * Device message that also carries a byte payload, written into the JSON as Base64 under "data".
 */
package com.pelvera.replicator.messages;

import android.content.Context;

import org.json.JSONObject;

import xone.utils.Base64;

public class DownloadRplFileMessage extends DeviceMessage {
	private byte[] data;
	
	public DownloadRplFileMessage(Context context, String command, byte[] file) {
		super(context, command);
		this.data = file;
	}

	@Override
	public JSONObject toJsonObject() {
		final JSONObject json = super.toJsonObject();
		
		// Writes the same type value the parent already set.
		put(json, "type","device");
		put(json, "data", Base64.encodeBytes(data));
		
		return json;
	}
}
