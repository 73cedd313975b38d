/*
 * Tells an XOneWifiManager when a Wi-Fi scan has finished, passing along the script's "self"
 * object. Call updateSelfObject before the scan ends; otherwise the callback gets a stale or null
 * object. Broadcasts other than SCAN_RESULTS_AVAILABLE_ACTION are ignored.
 */
package com.pelvera.android.script.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.XOneWifiManager;
import com.pelvera.interfaces.IXoneObject;

public class WifiScanResultsReceiver extends BroadcastReceiver {

	private final XOneWifiManager xoneWifiManager; 
	/**
	 * Null until updateSelfObject first finds an IXoneObject under "self".
	 */
	private IXoneObject selfObject;
	
	public WifiScanResultsReceiver(@NonNull final XOneWifiManager xoneWifiManager) {
		super();
		this.xoneWifiManager = xoneWifiManager;
	}
	/**
	 * Reads "self" from the global JavaScript scope and keeps the earlier value when the current
	 * one is not an IXoneObject.
	 */
	public void updateSelfObject() {
		final Object oSelf = XOneJavascript.getGlobalScope().get("self");
		
		if (oSelf instanceof IXoneObject) {
			selfObject = (IXoneObject)oSelf;
		}
	}
		
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String sAction = intent.getAction();
		if (TextUtils.isEmpty(sAction)) {
			return;
		}

		final int result = sAction.compareTo(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		if (result != 0) {
			return;
		}

		// A null selfObject is passed on as it is when updateSelfObject never succeeded.
		xoneWifiManager.onWifiScanFinished(selfObject);
	}
	
}
