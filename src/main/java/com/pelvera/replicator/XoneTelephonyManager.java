/*
 * Reports whether the device has a data connection and sorts it into the small set of network
 * codes declared below. It uses the platform telephony and Wi-Fi services, which are fetched once
 * from the application context. Mobile data is checked before Wi-Fi, so when both are active the
 * result describes the mobile link.
 */
package com.pelvera.replicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class XoneTelephonyManager {
	
	/**
	 * Either service can be null when the platform does not provide it, so every query checks for
	 * null before using it.
	 */
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	
	/**
	 * These are the codes returned by getNetType. UNKNOWN (-1) means mobile data is not connected
	 * and Wi-Fi is not enabled, or one of the queries threw.
	 */
	public static final int NETWORK_TYPE_UNKNOWN = -1;
	public static final int NETWORK_TYPE_WIFI = 0;
	public static final int NETWORK_TYPE_GPRS = 1;
	public static final int NETWORK_TYPE_3G = 2;
	public static final int NETWORK_TYPE_HSPA = 3;
	public static final int NETWORK_TYPE_4G = 4;
	
	@SuppressLint("WifiManagerPotentialLeak")
	public XoneTelephonyManager(Context context) {
		Context aContext;
		
		// The services are taken from the application context so that they do not hold on to a
		// shorter-lived context such as an activity.
		aContext = context.getApplicationContext();
		this.telephonyManager = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		this.wifiManager = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
	}
	
	/**
	 * Checks if the telephony is connected to something (Wifi or Data).
	 * @return True if the device is connected to Wifi or Data network.
	 */
	public boolean getIsConnectedToSomething() {
		boolean bConnectedToSomething = false;
		
		try {
			if(null != this.telephonyManager && this.telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
				bConnectedToSomething = true;
			}
			else if(null != this.wifiManager && this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				bConnectedToSomething = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bConnectedToSomething;
	}
	
	public int getNetType() {
		int nNetType = -1;
		
		try {
			if (null != this.telephonyManager && this.telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
				// Mobile data connection: classify by the mobile network type
				int nMobileNetType = this.telephonyManager.getNetworkType();
				
				// Example: HSUPA maps to NETWORK_TYPE_HSPA (3) and LTE maps to 4G (4). Any type
				// not listed here, such as EDGE, falls through to GPRS (1).
				switch(nMobileNetType) {
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
						nNetType = XoneTelephonyManager.NETWORK_TYPE_HSPA;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						nNetType = XoneTelephonyManager.NETWORK_TYPE_4G;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						nNetType = XoneTelephonyManager.NETWORK_TYPE_3G;
						break;
					default:
						nNetType = XoneTelephonyManager.NETWORK_TYPE_GPRS;
				}
			}
			else if(null != this.wifiManager && this.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				nNetType = XoneTelephonyManager.NETWORK_TYPE_WIFI;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return nNetType;
	}
}
