/*
 * Keeps a single process-wide listener that registers for telephony service-state changes on first
 * request and caches the latest reported ServiceState. getServiceState returns null until the
 * system delivers a first report.
 */
package com.pelvera.android.framework.listeners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.framework.xoneApp;

public class XOnePhoneServiceListener extends PhoneStateListener {

	@SuppressLint("StaticFieldLeak")
	private static XOnePhoneServiceListener instance;

	private ServiceState serviceState;

	private XOnePhoneServiceListener() {
		serviceState = null;
	}

	public static XOnePhoneServiceListener getInstance() {
		if (instance != null) return instance;

		XOnePhoneServiceListener listener = new XOnePhoneServiceListener();
		TelephonyManager telephonyManager = (TelephonyManager) xoneApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service nothing is cached and null is returned, so a later
		// getInstance call tries again.
		if (telephonyManager != null) {
			telephonyManager.listen(listener, LISTEN_SERVICE_STATE);
			instance = listener;
		}

		return instance;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		this.serviceState = serviceState;
	}

	public ServiceState getServiceState() {
		return serviceState;
	}
}
