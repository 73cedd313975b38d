/*
 * Lists the map operations scripts may call; every method carries @ScriptAllowed, and most take
 * untyped varargs whose meaning the implementation decides. The calls draw and remove lines,
 * routes, areas, encoded shapes and markers, handle user location and zoom, limit or fit bounds,
 * and show or hide the points-of-interest menu, minimap, scale, rotation and compass.
 */
package com.pelvera.interfaces;

import androidx.annotation.Nullable;

import com.pelvera.annotations.ScriptAllowed;

import java.io.IOException;

import org.json.JSONException;

public interface IMapScriptObject {
	@ScriptAllowed
	public void drawLine(Object... args);
	/**
	 * May return null, and may throw, so callers must handle both.
	 */
	@ScriptAllowed
	@Nullable
	public Object getUserLocation() throws Exception;
	@ScriptAllowed
	public Object zoomToMyLocation(Object... args);
	/**
	 * The area and encoded-data drawing calls return a String, while removal calls return a
	 * boolean.
	 */
	@ScriptAllowed
	public String drawEncodeArea(Object... args);
	@ScriptAllowed
	public String drawArea(Object... args);
	@ScriptAllowed
	public boolean removeArea(Object... args);
	@ScriptAllowed
	public void routeTo(Object... args);
	@ScriptAllowed
	public String drawEncode(Object... args);
	@ScriptAllowed
	public boolean zoomToEncodeData(Object... args);
	@ScriptAllowed
	public void showPoisMenu();
	@ScriptAllowed
	public void hidePoisMenu();
	@ScriptAllowed
	public void togglePoisMenu();
	@ScriptAllowed
	public void disableUserLocation();
	@ScriptAllowed
	public void enableUserLocation();
	/**
	 * Like getUserLocation, this check declares that it may throw.
	 */
	@ScriptAllowed
	public boolean isUserLocationEnabled() throws Exception;
	@ScriptAllowed
	public void restrictMapToBounds(Object... args);
	@ScriptAllowed
	public void zoomToBounds(Object... args);
	@ScriptAllowed
	public void showMinimap();
	@ScriptAllowed
	public void hideMinimap();
	@ScriptAllowed
	public void showScale();
	@ScriptAllowed
	public void hideScale();
	@ScriptAllowed
	public void disableRotation();
	@ScriptAllowed
	public void enableRotation();
	@ScriptAllowed
	public void showCompass();
	@ScriptAllowed
	public void hideCompass();
	@ScriptAllowed
	public boolean removePolylines(Object... args);
	@ScriptAllowed
	public void clearAllLines();
	@ScriptAllowed
	public void clearAllRoutes();
	@ScriptAllowed
	public void clearAllAreas();
	@ScriptAllowed
	public void clearAllPolylines();
	/**
	 * clearLine and clearRoute take String varargs, not the Object varargs used by the other
	 * calls.
	 */
	@ScriptAllowed
	public void clearLine(String... args);
	@ScriptAllowed
	public void clearRoute(String... args);
	@ScriptAllowed
	public void zoomTo(Object... args);
	@ScriptAllowed
	public void startDistanceMeter(Object... args);
	@ScriptAllowed
	public void stopDistanceMeter();
	/**
	 * The only method here that declares IOException and JSONException, so script bridges must
	 * handle both.
	 */
	@ScriptAllowed
	public void drawRoute(Object... args) throws IOException, JSONException;
	@ScriptAllowed
	public Object addMarker(Object... args);
	@ScriptAllowed
	public boolean removeMarker(Object... args);
}
