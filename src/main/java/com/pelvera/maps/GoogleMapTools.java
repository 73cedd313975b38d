/*
 * Reads map settings from the app's manifest meta-data and turns script values into Google Maps
 * LatLng points. getApiKey and getDirectionsUrl look up meta-data keys through the application
 * context and pass "" or the public Directions endpoint as the default; the same value is returned
 * when the package lookup fails. toLatLng(Object) picks an overload by Rhino type (object, array
 * or text), and toLatLngList applies it to each array element. Only the double overload checks
 * coordinate ranges.
 */
package com.pelvera.maps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.pelvera.android.javascript.RhinoUtils;

import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import xone.utils.BundleUtils;
import xone.utils.NumberUtils;

public class GoogleMapTools {
	@NonNull
	public static String getApiKey(@NonNull Context context) {
		ApplicationInfo appInfo;
		Context appContext = context.getApplicationContext();

		try {
			PackageManager pm = appContext.getPackageManager();
			appInfo = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle xoneBrowserBundle = appInfo.metaData;
			// "" is passed as the default for this key and is also what the catch path falls
			// through to.
			return BundleUtils.SafeGetString(xoneBrowserBundle, "xone.browser.apikey", "");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return "";
	}

	private static final String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";

	/**
	 * The Directions service routes are asked from: the meta-data xone.browser.directionsurl, else Google's.
	 */
	@NonNull
	public static String getDirectionsUrl(@NonNull Context context) {
		Context appContext = context.getApplicationContext();

		try {
			Bundle xoneBrowserBundle = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return BundleUtils.SafeGetString(xoneBrowserBundle, "xone.browser.directionsurl", DIRECTIONS_URL);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return DIRECTIONS_URL;
	}

	/**
	 * A null array gives an empty list. Elements that convert to null, such as null entries or
	 * strings without exactly one comma, are added as null, so the list has the same size as the
	 * input. An element of an unsupported type throws and aborts the whole conversion.
	 */
	public static ArrayList<LatLng> toLatLngList(@Nullable NativeArray paramNativeArray) {
		ArrayList<LatLng> latLngList = new ArrayList<>();
		int nSize;

		if (paramNativeArray == null)
			return latLngList;

		nSize = paramNativeArray.size();

		for (int idx = 0; idx < nSize; ++idx)
			latLngList.add(toLatLng(paramNativeArray.get(idx)));

		return latLngList;
	}

	/**
	 * Any type other than a Rhino object, a Rhino array or text, for example a Double, throws
	 * IllegalArgumentException.
	 */
	public static LatLng toLatLng(@Nullable Object paramObject) {
		if (paramObject == null)
			return null;

		if (paramObject instanceof NativeObject) {
			NativeObject rhinoObject = (NativeObject) paramObject;
			return toLatLng(rhinoObject);
		} else if (paramObject instanceof NativeArray) {
			NativeArray nativeArray = (NativeArray) paramObject;
			return toLatLng(nativeArray);
		} else if (paramObject instanceof CharSequence) {
			CharSequence sLocation = (CharSequence) paramObject;
			return toLatLng(sLocation);
		} else
			throw new IllegalArgumentException("Unknown argument of type " + paramObject.getClass().getSimpleName());
	}

	@Nullable
	public static LatLng toLatLng(@Nullable NativeObject paramNativeObject) {
		if (paramNativeObject == null)
			return null;

		// 0 is passed as the fallback for each field, so a partly filled object still yields a
		// point instead of failing.
		double dLatitude = RhinoUtils.SafeGetDouble(paramNativeObject, "latitude", 0);
		double dLongitude = RhinoUtils.SafeGetDouble(paramNativeObject, "longitude", 0);

		return new LatLng(dLatitude, dLongitude);
	}

	@Nullable
	public static LatLng toLatLng(@Nullable NativeArray paramNativeArray) {
		if (paramNativeArray == null)
			return null;

		// Reads the named properties latitude and longitude from the array object, not its
		// elements at index 0 and 1.
		double dLatitude = NumberUtils.SafeToDouble(paramNativeArray.get("latitude"), 0);
		double dLongitude = NumberUtils.SafeToDouble(paramNativeArray.get("longitude"), 0);

		return new LatLng(dLatitude, dLongitude);
	}

	@Nullable
	public static LatLng toLatLng(@Nullable CharSequence paramLatLng) {
		if (TextUtils.isEmpty(paramLatLng))
			return null;

		// Expects "lat,lng"; for example, " 40.4 , -3.7 " gives (40.4, -3.7) after trimming. A
		// split into any other number of parts returns null, and a non-numeric part throws
		// NumberFormatException from parseDouble.
		String[] asLatLng = paramLatLng.toString().split(",");
		if (asLatLng == null)
			return null;

		if (asLatLng.length != 2)
			return null;

		String sLatitude = asLatLng[0].trim();
		String sLongitude = asLatLng[1].trim();

		// No range check is made here; LatLng itself clamps latitude and wraps longitude.
		return new LatLng(Double.parseDouble(sLatitude), Double.parseDouble(sLongitude));
	}

	public static LatLng toLatLng(double latitude, double longitude) {
		// Out-of-range input throws here instead of being clamped or wrapped by LatLng.
		validate(latitude, longitude);
		return new LatLng(latitude, longitude);
	}

	/**
	 * The bounds are inclusive: 90 and -180 pass, while 90.0001 throws.
	 */
	public static void validate(double latitude, double longitude) {
		if (latitude < -90)
			throw new IllegalArgumentException("Latitude cannot be smaller than -90");

		if (latitude > 90)
			throw new IllegalArgumentException("Latitude cannot be bigger than 90");

		if (longitude < -180)
			throw new IllegalArgumentException("Longitude cannot be smaller than -180");

		if (longitude > 180)
			throw new IllegalArgumentException("Longitude cannot be bigger than 180");
	}
}
