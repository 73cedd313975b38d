/*
 * Shared constants and static helpers for the replicator: preference file names and keys, widget
 * status codes, and the encoding and date format used by replication. Both connectivity helpers
 * get the ConnectivityManager through getConnectivityManager, which throws rather than returning
 * null. Per-app preferences live in a file named after a group tag plus the app name;
 * saveErrorRepeat writes to it and getPreferenceValue reads from it. The diagnostics helpers
 * append version lines to a caller's StringBuilder and swallow any failure, so the report simply
 * lacks that line.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import xone.utils.BundleUtils;

public class RplUtils {
	public static final int INTEGER_SIZE = 4;
	public static final int REPLICA_IN = 0;
	public static final int REPLICA_OUT = 1;
	public static final String OPSEND_FIELD_NAME = "OPERSEND";	
	public static final String OPREC_FIELD_NAME = "OPERREC";
	public static final String SERVER_FIELD_NAME = "ServerADDR";
	public static final String LICENSE_FIELD_NAME = "License";

	public static final String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
	public static final String EMPTY = "";

	public static final String APP_NAME = "com.pelvera.android.framework.appname";
	public static final String APP_NEXTTIME = "com.pelvera.android.framework.nexttime";

	/**
	 * Stored under SHARED_STATUS. RplLogger writes the OK and ERROR values that the widget reads.
	 */
	public static final int SHARED_STATUS_REPLICAOK = 1;
	public static final int SHARED_STATUS_REPLICAERROR = 2;
	public static final int SHARED_STATUS_REPLICAPAUSE = 3;

	public static final String SHARED_COMMON_TAG = "com.pelvera.replicator.common";
	public static final String SHARED_SID_TAG = "com.pelvera.replicator.sid";
	public static final String SHARED_STATUS = "status";
	public static final String SHARED_DATE = "date";
	public static final String SHARED_DATA = "data";
	public static final String SHARED_TITLE = "title";
	public static final String SHARED_CLIENTK = "clk";
	public static final String SHARED_SERVERK = "sk";
	public static final String SHARED_SID = "sid";
	public static final String REPLICA_ENCODING = "Cp1252";
	public static final String REPLICATOR_SOURCE = "com.pelvera.android.replicator.source";
	public static final String SHARED_APPNAME_TAG = "appname";
	public static final String SHARED_PUSHID_TAG = "com.pelvera.push.id";
	public static final String SHARED_LASTDATE_TAG = "com.pelvera.push.lastdate";
	public static final String REPLICATOR_PUSH_PARAM = "push-cookie";
	/**
	 * Day first with a 24-hour clock. The US locale keeps digits and separators the same whatever
	 * the device language is.
	 */
	public static final DateFormat DATE_FORMAT_SPAIN = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
	/**
	 * Earliest possible value: 0 ms since the Unix epoch.
	 */
	public static final Date FIRST_DATE = new Date(0);

	public static final String SHARED_PEND = "recpend";
	public static final String TAG_ERROR_REPEAT = "error_repeat";

	/**
	 * Returns true when the active network is connected. Otherwise it falls back to the telephony
	 * helper's own check, so a negative answer from ConnectivityManager alone does not decide the
	 * result.
	 */
	public static boolean isRadioOn(Context context)
	{
		Context appContext = context.getApplicationContext();
		XoneTelephonyManager telephonyManager = new XoneTelephonyManager(appContext);
		ConnectivityManager connectivityManager = getConnectivityManager(appContext);
		
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    	
    	if ((null != activeNetworkInfo) && (activeNetworkInfo.isConnected()))
    		return true;
    	
    	return telephonyManager.getIsConnectedToSomething();
	}
	
	/**
	 * True only for a connected active network of type TYPE_MOBILE. Wi-Fi, no network, or a
	 * network still connecting all give false.
	 */
	public static boolean isOnMobileDataNetwork(Context context)
	{
		ConnectivityManager connectivityManager = getConnectivityManager(context.getApplicationContext());
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

    	if (null == activeNetworkInfo)
    		return false;
    	
    	if (!activeNetworkInfo.isConnected())
    		return false;

    	int type = activeNetworkInfo.getType();		
		return type == ConnectivityManager.TYPE_MOBILE; 
	}
	
	private static ConnectivityManager getConnectivityManager(Context context) {
		Object objRadio = context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		// instanceof also fails for null, so a missing service ends in this exception rather than
		// a null return.
		if (!(objRadio instanceof ConnectivityManager))
			throw new NullPointerException("Cannot obtain ConnectivityManager instance");
		
		return (ConnectivityManager) objRadio;
	}
	
	public static void saveErrorRepeat(@NonNull Context context, @NonNull AppDescriptor descriptor, int repeat) {
		Context appContext = context.getApplicationContext();
		// The file name joins tag and app name: app "sales" gives
		// "com.pelvera.replicator.common.sales". getPreferenceValue with SHARED_COMMON_TAG and
		// TAG_ERROR_REPEAT reads this value back.
		SharedPreferences pref = appContext.getSharedPreferences(SHARED_COMMON_TAG + "." + descriptor.getAppName(), Context.MODE_PRIVATE);
		if (pref == null)
			return;

		SharedPreferences.Editor prefEditor = pref.edit();
		prefEditor.putInt(TAG_ERROR_REPEAT, repeat);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			prefEditor.apply();	
		else
			prefEditor.commit();
	}

	public static int getPreferenceValue(@NonNull Context context, @NonNull String appName, @NonNull String groupName, @NonNull String itemName, int defaultValue) {
		Context appContext = context.getApplicationContext();
		// Uses the same groupName + "." + appName naming as saveErrorRepeat. A missing key yields
		// defaultValue.
		SharedPreferences pref = appContext.getSharedPreferences(groupName + "." + appName, Context.MODE_PRIVATE);
		if (pref == null)
			return defaultValue;

		return pref.getInt(itemName, defaultValue);
	}

	/**
	 * Renders bytes as signed decimals: {1, -2, 127} becomes "[1,-2,127]". An empty array gives
	 * "[]" and null gives EMPTY.
	 */
	public static String getByteArrayRepresentation(byte[] data)
	{
		if (null == data)
			return RplUtils.EMPTY;

		StringBuilder builder = new StringBuilder();

		builder.append("[");
		for (byte b : data)
		{
			// A length above 1 means a value already follows the opening bracket, so a comma goes
			// before every value but the first.
			if (builder.length() > 1)
				builder.append(",");

			builder.append(Byte.toString(b));
		}
		builder.append("]");

		return builder.toString();
	}

	/**
	 * Appends this package's own versionName as one CRLF-terminated line. If the package info
	 * cannot be read, nothing is appended.
	 */
	public static void addFrameworkVersion(@NonNull Context context, @NonNull StringBuilder szDiagnostics) {
		if (null == context)
			return;

		try {
			Context appContext = context.getApplicationContext();
			if (null == appContext)
				return;

			PackageManager packageManager = appContext.getPackageManager();
			if (null == packageManager)
				return;

			PackageInfo pi;

			try {
				pi = packageManager.getPackageInfo(appContext.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				pi = null;
			}

			if (null == pi)
				return;

			szDiagnostics.append("XOne Framework: ");
			szDiagnostics.append(pi.versionName);
			szDiagnostics.append("\r\n");//Pack info version to report
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Prefers an embedded build declared in the manifest: meta-data isXOneLive set to true appends
	 * the liveVersion value (empty if absent) and stops. Otherwise it looks for the separately
	 * installed live services package and appends either its version or a line saying none was
	 * found.
	 */
	public static void addLiveVersion(Context context, StringBuilder szDiagnostics) {
		if (null == context)
			return;

		try {
			Context appContext = context.getApplicationContext();
			if (null == appContext)
				return;

			PackageManager packageManager = appContext.getPackageManager();
			if (null == packageManager)
				return;

			ApplicationInfo ai;

			try {
				ai = packageManager.getApplicationInfo(appContext.getPackageName(),
						PackageManager.GET_META_DATA);
				if (ai != null) {
					Bundle metaData = ai.metaData;
					if (metaData != null) {
						boolean xoneLiveEnabled = BundleUtils.SafeGetBoolean(metaData, "isXOneLive", false);
						String xoneLiveVersion = BundleUtils.SafeGetString(metaData, "liveVersion", "");

						if (xoneLiveEnabled) {
							szDiagnostics.append("Embedded XOne Live version: ");
							szDiagnostics.append(xoneLiveVersion);
							szDiagnostics.append("\r\n");

							return;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Failing to read this app's own info ends the method without any live line.
				e.printStackTrace();
                return;
			}

			PackageInfo pi = Utils.getPackageInfo(packageManager, "com.pelvera.live.services");
			if (null == pi) {
				szDiagnostics.append("No XOneLive module was found.");
				szDiagnostics.append("\r\n");//Pack info version to report
				return;
			} else {
				szDiagnostics.append("XOne Live: ");
				szDiagnostics.append(pi.versionName);
				szDiagnostics.append("\r\n");//Pack info version to report
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
