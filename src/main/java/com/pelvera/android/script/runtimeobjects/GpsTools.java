/*
 * Gives scripts running in the Rhino engine a set of geographic helpers. They start and stop GPS
 * through the application object, and measure distance, bearing, area and length with
 * SphericalUtil. They encode, decode and test polylines with PolyUtil, turn a position into an
 * address, read the last known location and hand a route to a map app. A script reaches the
 * helpers in two ways: the constructor puts each @ScriptAllowed method on the object as a
 * JavaScript function property, and Invoke dispatches on the lower-cased function name.
 * Coordinates can arrive as LatLng, objects, arrays, "lat,lng" strings, space-separated lists or
 * encoded polylines, and static helpers such as safeGetLocation and safeGetPolygon turn all of
 * these into LatLng values. The only instance state is the context and app data, both set once in
 * the constructor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-visible object that Rhino can call like a function; call hands back a fresh instance
 * built on the same context and app data.
 */
@ScriptAllowed
public class GpsTools extends BaseFunction implements IRuntimeObject {
    /**
     * Package names that routeTo uses to pick the target map app, and that
     * doApplicationInstalledCheck uses to choose a readable "not installed" message.
     */
    private static final String PACKAGE_NAME_OSMAND = "net.osmand";
    private static final String PACKAGE_NAME_OSMAND_PLUS = "net.osmand.plus";
    private static final String PACKAGE_NAME_GOOGLE_MAPS = "com.google.android.apps.maps";

    /**
     * Holds the application context rather than whatever context was passed in, so an instance
     * never keeps an activity alive.
     */
    private final Context context;
    /**
     * Read only by call, which passes it on to the new instance; no other method here uses it.
     */
    private final IXoneApp appData;

    /**
     * Built once when the class loads and shared by every instance. Keys are lower-case names, so
     * GetTypeInfo can look them up without regard to case.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Reflected once per class load; addJavascriptFunctions turns each method in this list into a
     * script property on every new instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(GpsTools.class, ScriptAllowed.class);

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new GpsTools(context, appData);
    }

    public GpsTools(final Context context, IXoneApp appData) {
        // Dereferences context straight away, so a null context fails here with a
        // NullPointerException.
        this.context = context.getApplicationContext();
        this.appData = appData;
        // Runs on every construction, so each instance carries its own set of function properties
        // bound to itself.
        addJavascriptFunctions();
    }

    /**
     * Each entry records a function name, marks it as a function, and for some lists parameter
     * names and types in the order the matching method reads args. Entries are stored under
     * lower-cased keys.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstList = new Hashtable<>();

        XoneVBSTypeInfoHolder info;
        info = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("DistanceBetweenCoordinates", RuntimeTypeInfoType.RTTI_FUNCTION);
        // These four parameters follow the same order in which distanceBetweenCoordinates and
        // bearingBetweenCoordinates read args[0] through args[3].
        info.AddParam("sourcelatitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        info.AddParam("sourcelongitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        info.AddParam("destinationlatitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        info.AddParam("destinationlongitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("BearingBetweenCoordinates", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("sourcelatitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        info.AddParam("sourcelongitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        info.AddParam("destinationlatitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        info.AddParam("destinationlongitude", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("GetArea", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Declared as one object parameter: an array of objects carrying "lat" and "long" keys,
        // which is the shape getArea and getLength cast to.
        info.AddParam("locationsArray", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("GetLength", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("locationsArray", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("Encode", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("CalculateEncodeBounds", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("DistanceToLine", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("ComputeOffset", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("Decode", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("IsClosedPolygon", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("IsLocationOnEdge", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("IsLocationOnPath", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("ContainsLocation", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("GetAddressFromPosition", RuntimeTypeInfoType.RTTI_FUNCTION);
        info.AddParam("object", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstList.put(info.getName().toLowerCase(), info);

        info = new XoneVBSTypeInfoHolder("GetLastKnownLocation", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstList.put(info.getName().toLowerCase(), info);

        return lstList;
    }

    /**
     * Each property is named after the Java method exactly, for example "startGps", so these names
     * are case-sensitive, unlike Invoke. Each one is an anonymous BaseFunction that captures the
     * Method. It ignores the Rhino context, scope and this, and forwards only args to
     * RuntimeObjectTools.invokeJsMethod with this instance as the target.
     */
    private void addJavascriptFunctions() {
        // An empty method list leaves the object with no function properties.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(
                    this,
                    method.getName(),
                    new BaseFunction() {
                        @Override
                        public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                            return RuntimeObjectTools.invokeJsMethod(GpsTools.this, method, args);
                        }
                    }
            );
        }
    }

    @Override
    public Object Invoke(String FunctionName, int CallType, Object[] args) throws Exception {
        switch (FunctionName.toLowerCase(Locale.US)) {
            case "startgps":
                return startGps(args);
            case "stopgps":
                // stopgps and getlastknownlocation take no arguments, so args is dropped for them.
                return stopGps();
            case "distancebetweencoordinates":
                return distanceBetweenCoordinates(args);
            case "bearingbetweencoordinates":
                return bearingBetweenCoordinates(args);
            case "getarea":
                return getArea(args);
            case "getlength":
                return getLength(args);
            case "encode":
                return encode(args);
            case "calculateencodebounds":
                return calculateEncodeBounds(args);
            case "distancetoline":
                return distanceToLine(args);
            case "computeoffset":
                return computeOffset(args);
            case "decode":
                return decode(args);
            case "isclosedpolygon":
                return isClosedPolygon(args);
            case "islocationonedge":
                return isLocationOnEdge(args);
            case "islocationonpath":
                return isLocationOnPath(args);
            case "containslocation":
                return containsLocation(args);
            case "getaddressfromposition":
                return getAddressFromPosition(args);
            case "getlastknownlocation":
                return getLastKnownLocation();
        }

        throw new IllegalArgumentException(getName() + ": Function/method/property " + FunctionName + " not implemented");
    }

    @Override
    public Object GetPropertyManager(String ObjectName, Object[] args) throws XoneScriptException {
        // Returns null for every object name.
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String FunctionName) {
        // Uses the default-locale lower-casing, which matches how the keys were stored in
        // createTypeInfoData; unknown names yield null.
        String FunctionNameLowerCase = FunctionName.toLowerCase();

        if (lstTypeInfoList.containsKey(FunctionNameLowerCase))
            return lstTypeInfoList.get(FunctionNameLowerCase);

        return null;
    }

    @Override
    public String getName() {
        return "GpsTools";
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @ScriptAllowed
    public boolean startGps(Object... args) throws Exception {
        long minTime = 30 * 1000;
        int locationAccuracy = 0;

        if ((args == null) || (args.length == 0)) {
            getApp().startGps("", minTime, locationAccuracy);
            return true;
        }

        Utils.CheckNullParameters("StartGPS", args);
        Utils.CheckIncorrectParamCount("StartGPS", args, 3);

        String provider = StringUtils.SafeToString(args[0]);
        minTime = args.length > 1 ? NumberUtils.SafeToLong(args[1]) : minTime;
        locationAccuracy = args.length > 2 ? NumberUtils.SafeToInt(args[2]) : locationAccuracy;

        getApp().startGps(provider, minTime, locationAccuracy);
        return true;
    }

    @ScriptAllowed
    public boolean stopGps(Object... args) {
        return getApp().stopGps();
    }

    @ScriptAllowed
    public static double distanceBetweenCoordinates(Object... args) {
        String functionName = "DistanceBetweenCoordinates";
        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 4);

        double sourceLatitude = NumberUtils.SafeToDouble(args[0]);
        double sourceLongitude = NumberUtils.SafeToDouble(args[1]);
        double destinationLatitude = NumberUtils.SafeToDouble(args[2]);
        double destinationLongitude = NumberUtils.SafeToDouble(args[3]);

        LatLng sourceLocation = new LatLng(sourceLatitude, sourceLongitude);
        LatLng destinationLocation = new LatLng(destinationLatitude, destinationLongitude);

        return SphericalUtil.computeDistanceBetween(sourceLocation, destinationLocation);
    }

    @ScriptAllowed
    public static double bearingBetweenCoordinates(Object... args) {
        String functionName = "BearingBetweenCoordinates";
        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 4);

        double sourceLatitude = NumberUtils.SafeToDouble(args[0]);
        double sourceLongitude = NumberUtils.SafeToDouble(args[1]);
        double destinationLatitude = NumberUtils.SafeToDouble(args[2]);
        double destinationLongitude = NumberUtils.SafeToDouble(args[3]);

        LatLng sourceLocation = new LatLng(sourceLatitude, sourceLongitude);
        LatLng destinationLocation = new LatLng(destinationLatitude, destinationLongitude);

        return SphericalUtil.computeHeading(sourceLocation, destinationLocation);
    }

    @ScriptAllowed
    public static double getArea(Object... args) {
        String functionName = "GetArea";
        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);

        NativeArray locationsArray = (NativeArray)args[0];
        int arrayLength = locationsArray.size();

        if (arrayLength <= 0)
            throw new IllegalArgumentException(functionName + "(): Empty latitude/longitude array");

        ArrayList<LatLng> locations = new ArrayList<>();

        for (int i = 0; i < arrayLength; i++) {
            NativeObject arrayLocation = (NativeObject)locationsArray.get(i);

            // -1 marks a missing key, so a real coordinate of exactly -1 is also rejected as
            // empty.
            double latitude = RhinoUtils.SafeGetDouble(arrayLocation, "lat", -1);
            double longitude = RhinoUtils.SafeGetDouble(arrayLocation, "long", -1);

            if (latitude == -1)
                throw new IllegalArgumentException(functionName + "(): Empty latitude in array position " + i);

            if (longitude == -1)
                throw new IllegalArgumentException(functionName + "(): Empty longitude in array position " + i);

            locations.add(new LatLng(latitude, longitude));
        }

        return SphericalUtil.computeArea(locations);
    }

    @ScriptAllowed
    public static double getLength(Object... args) {
        String functionName = "GetLength";
        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);

        NativeArray locationsArray = (NativeArray)args[0];
        int arrayLength = locationsArray.size();

        if (arrayLength <= 0)
            throw new IllegalArgumentException(functionName + "(): Empty latitude/longitude array");

        ArrayList<LatLng> locations = new ArrayList<>();

        for (int i = 0; i < arrayLength; i++) {
            NativeObject arrayLocation = (NativeObject)locationsArray.get(i);

            double latitude = RhinoUtils.SafeGetDouble(arrayLocation, "lat", -1);
            double longitude = RhinoUtils.SafeGetDouble(arrayLocation, "long", -1);

            if (latitude == -1)
                throw new IllegalArgumentException(functionName + "(): Empty latitude in array position " + i);

            if (longitude == -1)
                throw new IllegalArgumentException(functionName + "(): Empty longitude in array position " + i);

            locations.add(new LatLng(latitude, longitude));
        }

        return SphericalUtil.computeLength(locations);
    }

    @ScriptAllowed
    public String encode(Object... args) {
        String functionName = "Encode";
        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);

        return args[0] instanceof NativeArray ? internalEncode((NativeArray)args[0]) : "";
    }

    @ScriptAllowed
    public NativeObject calculateEncodeBounds(Object... args) {
        String functionName = "CalculateEncodeBounds";
        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);

        if (args[0] instanceof NativeArray) {
            LatLngBounds bounds = internalCalculateEncodeBounds(
                StringUtils.convertObjectArray(((NativeArray)args[0]).toArray())
            );

            NativeObject result = new NativeObject();
            ScriptableObject.putProperty(result, "NE", toString(bounds.northeast));
            ScriptableObject.putProperty(result, "SW", toString(bounds.southwest));
            return result;
        }

        return null;
    }

    @ScriptAllowed
    public static double distanceTo(Object... args) {
        String functionName = "DistanceTo";

        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);

        if (args[0] instanceof NativeArray) {
            NativeArray coordinates = (NativeArray)args[0];

            int size = coordinates.size();

            if (size != 2)
                throw new IllegalArgumentException(functionName + "(): Invalid coordinate array size " + size);

            LatLng source = toLatLng(coordinates.get(0));
            LatLng destination = toLatLng(coordinates.get(1));
            return SphericalUtil.computeDistanceBetween(source, destination);
        } else if (args[0] == null) {
            throw new IllegalArgumentException(functionName + "(): Empty location array argument");
        }
        throw new IllegalArgumentException(functionName + "(): Unknown argument of type " + args[0].getClass().getSimpleName());
    }

    @ScriptAllowed
    public double distanceToLine(Object... args) {
        String functionName = "DistanceToLine";

        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 3);

        LatLng location = safeGetLocation(args[0]);
        LatLng start = safeGetLocation(args[1]);
        LatLng end = safeGetLocation(args[2]);

        if (location == null)
            throw new IllegalArgumentException(functionName + "(): Empty location argument");

        if (start == null)
            throw new IllegalArgumentException(functionName + "(): Empty start argument");

        if (end == null)
            throw new IllegalArgumentException(functionName + "(): Empty end argument");

        return PolyUtil.distanceToLine(location, start, end);
    }

    @ScriptAllowed
    public String computeOffset(Object... args) {
        String functionName = "ComputeOffset";

        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 3);

        LatLng location = safeGetLocation(args[0]);
        double offset = NumberUtils.SafeToDouble(args[1], 0);
        double heading = NumberUtils.SafeToDouble(args[2], 0);

        if (location == null)
            throw new IllegalArgumentException(functionName + "(): Empty location argument");

        return toString(SphericalUtil.computeOffset(location, offset, heading));
    }

    @ScriptAllowed
    public NativeArray decode(Object... args) {
        String functionName = "Decode";

        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);

        String polyline = StringUtils.SafeToString(args[0]);

        if (TextUtils.isEmpty(polyline))
            throw new IllegalArgumentException(functionName + "(): Empty polyline argument");

        return new NativeArray(PolyUtil.decode(polyline).toArray(new LatLng[0]));
    }

    @ScriptAllowed
    public boolean isClosedPolygon(Object... args) {
        String functionName = "IsClosedPolygon";

        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);

        List<LatLng> polyline = safeGetPolygon(args[0]);

        if (polyline == null)
            throw new IllegalArgumentException(functionName + "(): Empty polyline argument");

        return PolyUtil.isClosedPolygon(polyline);
    }

    /**
     * Like isLocationOnPath, but the polygon is checked as closed, including the last-to-first
     * edge. Tolerance is in
     * metres and defaults to 0.1. Missing or unparseable location or polygon returns false instead
     * of throwing.
     */
    @ScriptAllowed
    public boolean isLocationOnEdge(Object... args) {
        String functionName = "IsLocationOnEdge";

        Utils.CheckNullParameters(functionName, args);
        // Accepts two to four arguments: location, polygon, an optional geodesic flag and an
        // optional tolerance.
        Utils.CheckIncorrectParamRange(functionName, args, 2, 4);

        LatLng location = safeGetLocation(args[0]);

        if (location == null)
            return false;

        List<LatLng> polygon = safeGetPolygon(args[1]);

        if (polygon == null)
            return false;

        boolean geodesic = false;
        double tolerance = 0.1;

        if (args.length >= 3)
            geodesic = StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false);

        if (args.length >= 4)
            tolerance = NumberUtils.SafeToDouble(args[3], 0.1);
        else
            tolerance = 0.1;

        return PolyUtil.isLocationOnEdge(location, polygon, geodesic, tolerance);
    }

    @ScriptAllowed
    public boolean isLocationOnPath(Object... args) {
        String functionName = "IsLocationOnPath";

        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamRange(functionName, args, 2, 4);

        LatLng location = safeGetLocation(args[0]);

        if (location == null)
            return false;

        List<LatLng> path = safeGetPolygon(args[1]);

        if (path == null)
            return false;

        boolean geodesic = false;
        double tolerance = 0.1;

        if (args.length >= 3)
            geodesic = StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false);

        if (args.length >= 4)
            tolerance = NumberUtils.SafeToDouble(args[3], 0.1);
        else
            tolerance = 0.1;

        return PolyUtil.isLocationOnPath(location, path, geodesic, tolerance);
    }

    @ScriptAllowed
    public boolean containsLocation(Object... args) {
        String functionName = "ContainsLocation";

        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamRange(functionName, args, 2, 3);

        LatLng location = safeGetLocation(args[0]);

        if (location == null)
            return false;

        List<LatLng> polygon = safeGetPolygon(args[1]);

        if (polygon == null)
            return false;

        boolean geodesic = false;

        if (args.length >= 3)
            geodesic = StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false);

        return PolyUtil.containsLocation(location, polygon, geodesic);
    }

    @ScriptAllowed
    public NativeObject getAddressFromPosition(Object... args) {
        String functionname = "GetAddressFromPosition";

        Utils.CheckNullParameters(functionname, args);
        Utils.CheckIncorrectParamCount(functionname, args, 1);

        LatLng location = safeGetLocation(args[0]);

        if (location == null)
            return new NativeObject();

        Address[] addresses = getAddressWithGeocoder(getContext(), location.latitude, location.longitude);

        if (addresses == null)
            return new NativeObject();

        if (addresses.length <= 0)
            return new NativeObject();

        Address currentAddress = addresses[0];

        NativeObject nativeAddress = new NativeObject();

        // SafePutString is given "" as the fallback for each field, which covers the null values
        // Address returns for parts it does not know.
        RhinoUtils.SafePutString(nativeAddress, "locality", currentAddress.getLocality(), "");
        RhinoUtils.SafePutString(nativeAddress, "subLocality", currentAddress.getSubLocality(), "");
        RhinoUtils.SafePutString(nativeAddress, "adminArea", currentAddress.getAdminArea(), "");
        RhinoUtils.SafePutString(nativeAddress, "subAdminArea", currentAddress.getSubAdminArea(), "");
        RhinoUtils.SafePutString(nativeAddress, "features", currentAddress.getFeatureName(), "");
        RhinoUtils.SafePutString(nativeAddress, "country", currentAddress.getCountryName(), "");
        RhinoUtils.SafePutString(nativeAddress, "countryCode", currentAddress.getCountryCode(), "");
        // "full" is the Address object's own toString text; "address" below holds the joined
        // address lines.
        RhinoUtils.SafePutString(nativeAddress, "full", currentAddress.toString(), "");
        RhinoUtils.SafePutString(nativeAddress, "street", currentAddress.getThoroughfare(), "");
        RhinoUtils.SafePutString(nativeAddress, "number", currentAddress.getSubThoroughfare(), "");
        RhinoUtils.SafePutString(nativeAddress, "address", readAddressLines(currentAddress), "");
        RhinoUtils.SafePutString(nativeAddress, "postal", currentAddress.getPostalCode(), "");

        // Extras are exposed only when present, wrapped so that scripts can read the Bundle.
        Bundle extras = currentAddress.getExtras();

        if (extras != null)
            RhinoUtils.SafePutObject(nativeAddress, "extras", new ScriptBundleWrapper(extras));

        return nativeAddress;
    }

    @ScriptAllowed
    @TargetApi(android.os.Build.VERSION_CODES.FROYO)
    public NativeObject getLastKnownLocation() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;

        if (!PermissionManager.isPermissionGrantedFullCheck(getContext(), permission))
            return getEmptyLocationObject();

        LocationManager locationManager = getLocationManager();
        Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        if (location == null)
            return getEmptyLocationObject();

        NativeObject locationData = new NativeObject();

        RhinoUtils.SafePutDouble(locationData, "latitude", location.getLatitude());
        RhinoUtils.SafePutDouble(locationData, "longitude", location.getLongitude());
        RhinoUtils.SafePutDouble(locationData, "accuracy", location.getAccuracy());
        RhinoUtils.SafePutDouble(locationData, "altitude", location.getAltitude());
        RhinoUtils.SafePutDouble(locationData, "bearing", location.getBearing());
        RhinoUtils.SafePutDouble(locationData, "speed", location.getSpeed());
        RhinoUtils.SafePutObject(locationData, "time", TypeConverter.toJavascriptDate(location.getTime()));
        return locationData;
    }

    @NonNull
    private static NativeObject getEmptyLocationObject() {
        NativeObject locationData = new NativeObject();

        RhinoUtils.SafePutDouble(locationData, "latitude", 0.0);
        RhinoUtils.SafePutDouble(locationData, "longitude", 0.0);
        RhinoUtils.SafePutDouble(locationData, "accuracy", 0.0);
        RhinoUtils.SafePutDouble(locationData, "altitude", 0.0);
        RhinoUtils.SafePutDouble(locationData, "bearing", 0.0);
        RhinoUtils.SafePutDouble(locationData, "speed", 0.0);
        RhinoUtils.SafePutObject(locationData, "time", TypeConverter.toJavascript(new Date()));
        return locationData;
    }

    private static void addToLatLngBounds(@NonNull LatLngBounds.Builder boundsBuilder, @NonNull List<LatLng> locations) {
        for (LatLng location : locations)
            boundsBuilder.include(location);
    }

    @NonNull
    private static String toString(LatLng location) {
        return String.valueOf(location.latitude) + "," + String.valueOf(location.longitude);
    }

    /**
     * A null array gives an empty list. Each item goes through toLatLng(Object), so an empty
     * string item adds null and an item of an unsupported type throws.
     */
    public static ArrayList<LatLng> toLatLngList(@Nullable NativeArray locationsArray) {
        ArrayList<LatLng> result = new ArrayList<>();

        if (locationsArray == null)
            return result;

        int arrayLength = locationsArray.size();

        for (int i = 0; i < arrayLength; i++)
            result.add(toLatLng(locationsArray.get(i)));

        return result;
    }

    /**
     * Builds bounds from every item converted by toLatLng(Object). A null array goes straight to
     * build with no points included.
     */
    public static LatLngBounds toLatLngBounds(@Nullable NativeArray locationsArray) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        if (locationsArray == null)
            return boundsBuilder.build();

        int arrayLength = locationsArray.size();

        for (int i = 0; i < arrayLength; i++)
            boundsBuilder.include(toLatLng(locationsArray.get(i)));

        return boundsBuilder.build();
    }

    /**
     * Used by safeGetLatLngBounds when the locations are passed as separate arguments. Objects
     * resolve through getLocationFromNativeObject, which falls back to (0,0). Any other item is
     * turned into a string and split on commas, and items with fewer than two parts are skipped.
     */
    private static LatLngBounds toLatLngBounds(Object[] locations) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        for (Object location : locations) {
            if (location instanceof NativeObject) {
                NativeObject nativeLocation = (NativeObject)location;
                boundsBuilder.include(getLocationFromNativeObject(nativeLocation));
            } else {
                String value = location.toString();
                String[] values = TextUtils.split(value, ",");

                if (values.length < 2)
                    continue;

                boundsBuilder.include(new LatLng(Double.valueOf(values[0]), Double.valueOf(values[1])));
            }
        }

        return boundsBuilder.build();
    }

    /**
     * Dispatches on the runtime type. Null gives null, and any type other than object, array or
     * character sequence throws IllegalArgumentException.
     */
    public static LatLng toLatLng(@Nullable Object location) {
        if (location == null)
            return null;

        if (location instanceof NativeObject)
            return toLatLng((NativeObject)location);

        if (location instanceof NativeArray)
            return toLatLng((NativeArray)location);

        if (location instanceof CharSequence)
            return toLatLng((CharSequence)location);

        throw new IllegalArgumentException("Unknown argument of type " + location.getClass().getSimpleName());
    }

    @Nullable
    public static LatLng toLatLng(@Nullable NativeObject location) {
        if (location == null)
            return null;

        double latitude = RhinoUtils.SafeGetDouble(location, "latitude", 0.0);
        double longitude = RhinoUtils.SafeGetDouble(location, "longitude", 0.0);
        return new LatLng(latitude, longitude);
    }

    @Nullable
    public static LatLng toLatLng(@Nullable NativeArray location) {
        if (location == null)
            return null;

        double latitude = NumberUtils.SafeToDouble(location.get("latitude"), 0);
        double longitude = NumberUtils.SafeToDouble(location.get("longitude"), 0);
        return new LatLng(latitude, longitude);
    }

    @Nullable
    public static LatLng toLatLng(@Nullable CharSequence location) {
        if (TextUtils.isEmpty(location))
            return null;

        String[] values = location.toString().split(",");

        if (values == null)
            return null;

        if (values.length != 2)
            return null;

        location = values[0].trim();
        CharSequence longitude = values[1].trim();
        return new LatLng(Double.parseDouble(location.toString()), Double.parseDouble(longitude.toString()));
    }

    /**
     * Every string is decoded as an encoded polyline, and all decoded points feed a single bounds
     * builder.
     */
    public static LatLngBounds internalCalculateEncodeBounds(String[] locations) {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        for (String location : locations)
            addToLatLngBounds(boundsBuilder, PolyUtil.decode(location));

        return boundsBuilder.build();
    }

    /**
     * Exactly (0,0) is treated as "no location" and returns null, so callers that use
     * safeGetLocation cannot pass the point 0,0. For example, ("0","5") gives (0,5) but ("0","0")
     * gives null.
     */
    private static LatLng internalSafeGetLocation(Object latitudeValue, Object longitudeValue) {

        double latitude = NumberUtils.SafeToDouble(latitudeValue, 0);
        double longitude = NumberUtils.SafeToDouble(longitudeValue, 0);

        if ((latitude == 0) && (longitude == 0))
            return null;

        return new LatLng(latitude, longitude);
    }

    @Nullable
    public static LatLng internalSafeGetLocationFromNativeObject(NativeObject location) {
        double latitude = RhinoUtils.SafeGetDouble(location, "latitude", 0);
        double longitude = RhinoUtils.SafeGetDouble(location, "longitude", 0);

        if ((latitude != 0) || (longitude != 0))
            return new LatLng(latitude, longitude);

        latitude = RhinoUtils.SafeGetDouble(location, "latitud", 0);
        longitude = RhinoUtils.SafeGetDouble(location, "longitud", 0);

        if ((latitude != 0) || (longitude != 0))
            return new LatLng(latitude, longitude);

        return null;
    }

    @NonNull
    public static LatLng getLocationFromNativeObject(NativeObject location) {
        double latitude = RhinoUtils.SafeGetDouble(location, "latitude", 0);
        double longitude = RhinoUtils.SafeGetDouble(location, "longitude", 0);

        if ((latitude != 0) || (longitude != 0))
            return new LatLng(latitude, longitude);

        latitude = RhinoUtils.SafeGetDouble(location, "latitud", 0);
        longitude = RhinoUtils.SafeGetDouble(location, "longitud", 0);

        if ((latitude != 0) || (longitude != 0))
            return new LatLng(latitude, longitude);

        latitude = 0;
        longitude = 0;

        return new LatLng(latitude, longitude);
    }

    @Nullable
    public static LatLng safeGetLocation(Object location) {
        if (location instanceof LatLng)
            return (LatLng)location;

        if (location instanceof NativeObject)
            return internalSafeGetLocationFromNativeObject((NativeObject)location);

        if (location instanceof NativeArray) {
            NativeArray nativeLocation = (NativeArray)location;

            if (nativeLocation.getLength() < 2)
                return null;

            return internalSafeGetLocation(nativeLocation.get(0), nativeLocation.get(1));
        } else if (location instanceof CharSequence) {
            String locationString = location.toString();
            String[] values = locationString.split(",");

            if (values.length < 2)
                return null;

            return internalSafeGetLocation(values[0], values[1]);
        }
        return null;
    }

    /**
     * If the first argument is an array, only that array is used; otherwise every argument counts
     * as one location. location[0] is read unconditionally, so at least one argument is required.
     */
    public static List<LatLng> safeGetLocationArray(Object... location) {
        if (location[0] instanceof NativeArray)
            return internalSafeGetFromNativeArrays((NativeArray)location[0]);
        return internalSafeGetFromArrays(location);
    }

    /**
     * Same first-argument rule as safeGetLocationArray: one array argument, or the locations
     * spread across the arguments.
     */
    public static LatLngBounds safeGetLatLngBounds(Object... locations) {
        if (locations[0] instanceof NativeArray)
            return toLatLngBounds((NativeArray)locations[0]);
        return toLatLngBounds(locations);
    }

    /**
     * Object items may add null entries when both key pairs are zero. Other items are turned into
     * strings and split on commas, so a flat numeric array such as [40.0, -3.0] yields no points
     * because each "40.0" has a single part. Double.valueOf ignores surrounding spaces, so "1, 2"
     * parses. A null item would fail at toString.
     */
    private static ArrayList<LatLng> internalSafeGetFromNativeArrays(NativeArray path) {
        ArrayList<LatLng> result = new ArrayList<>();

        for (Object location : path) {
            if (location instanceof NativeObject) {
                result.add(internalSafeGetLocationFromNativeObject((NativeObject)location));
            } else {
                String coordinate = location.toString();
                String[] values = TextUtils.split(coordinate, ",");

                if (values.length < 2)
                    continue;

                result.add(new LatLng(Double.valueOf(values[0]), Double.valueOf(values[1])));
            }
        }

        return result;
    }

    /**
     * Same rules as internalSafeGetFromNativeArrays, applied to a plain Java array of arguments.
     */
    private static ArrayList<LatLng> internalSafeGetFromArrays(Object[] path) {
        ArrayList<LatLng> result = new ArrayList<>();

        for (Object location : path) {
            if (location instanceof NativeObject) {
                result.add(internalSafeGetLocationFromNativeObject((NativeObject)location));
            } else {
                String coordinate = location.toString();
                String[] values = TextUtils.split(coordinate, ",");

                if (values.length >= 2)
                    result.add(new LatLng(Double.valueOf(values[0]), Double.valueOf(values[1])));
            }
        }

        return result;
    }

    /**
     * Splits on single spaces into "lat,lng" tokens; for example, "1,2 3,4" gives two points.
     * Tokens without a comma, including the empty tokens that double spaces create, are skipped.
     */
    private static ArrayList<LatLng> internalSafeGetFromString(String encodedLocations) {
        ArrayList<LatLng> result = new ArrayList<>();

        String[] locations = encodedLocations.split(" ");

        for (String location : locations) {
            String[] values = TextUtils.split(location, ",");

            if (values.length < 2)
                continue;

            result.add(new LatLng(Double.valueOf(values[0]), Double.valueOf(values[1])));
        }

        return result;
    }

    /**
     * A non-empty array is parsed item by item, and an empty one gives null. For a string, a space
     * after the first character selects the space-separated coordinate list; otherwise the whole
     * string is decoded as a Google encoded polyline. That means a lone "lat,lng" string, or one
     * that starts with a space, takes the polyline path. Any other type gives null.
     */
    public static List<LatLng> safeGetPolygon(Object location) {
        if (location instanceof NativeArray) {
            NativeArray locationArray = (NativeArray)location;

            if (locationArray.getLength() < 1)
                return null;

            return internalSafeGetFromNativeArrays(locationArray);
        } else if (location instanceof CharSequence) {
            String locationString = location.toString();

            if (locationString.indexOf(" ") > 0)
                return internalSafeGetFromString(locationString);
            else
                return PolyUtil.decode(locationString);

        }

        return null;
    }

    /**
     * Each item is turned into a string and split on commas, and items with fewer than two parts
     * are dropped before encoding. Non-numeric parts throw NumberFormatException.
     */
    private static String internalEncode(NativeArray locationsArray) {
        ArrayList<LatLng> result = new ArrayList<>();

        for (Object location : locationsArray) {
            String coordinate = location.toString();
            String[] values = TextUtils.split(coordinate, ",");

            if (values.length < 2)
                continue;

            result.add(new LatLng(Double.valueOf(values[0]), Double.valueOf(values[1])));
        }

        return PolyUtil.encode(result);
    }

    private String readAddressLines(Address address) {
        StringBuilder result = new StringBuilder();

        for (int i=0; i<=address.getMaxAddressLineIndex(); i++) {
            if (result.length() > 0)
                result.append("\n");

            result.append(address.getAddressLine(i));
        }

        return result.toString();
    }

    @Nullable
    public static Address[] getAddressWithGeocoder(Context context, double latitude, double longitude) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (!Geocoder.isPresent())
                    return null;

                Geocoder coder = new Geocoder(context);
                List<Address> locations = coder.getFromLocation(latitude, longitude, 5);

                if ((locations == null) || (locations.size() == 0))
                    return null;

                return locations.toArray(new Address[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @ScriptAllowed
    public void routeTo(Object... args) {
        String functionName = "RouteTo";

        Utils.CheckNullParameters(functionName, args);
        Utils.CheckIncorrectParamCount(functionName, args, 1);

        if (args[0] instanceof NativeObject) {
            NativeObject nativeArgs = (NativeObject)args[0];
            String source = RhinoUtils.SafeGetString(nativeArgs, "source" , "internal");

            if (TextUtils.isEmpty(source))
                source = "internal";

            switch (source) {
                case "internal":
                    // The "internal" source launches nothing; it only deletes the "source" key
                    // from the caller's own object.
                    nativeArgs.remove("source");
                    break;
                case "external":
                    doApplicationInstalledCheck(functionName, PACKAGE_NAME_GOOGLE_MAPS);
                    launchRouteToIntent(nativeArgs, PACKAGE_NAME_GOOGLE_MAPS);
                    break;
                case "google_maps":
                    doApplicationInstalledCheck(functionName, PACKAGE_NAME_GOOGLE_MAPS);
                    launchRouteToIntent(nativeArgs, PACKAGE_NAME_GOOGLE_MAPS);
                    break;
                case "osmand":
                    doApplicationInstalledCheck(functionName, PACKAGE_NAME_OSMAND);
                    launchRouteToIntent(nativeArgs, PACKAGE_NAME_OSMAND);
                    break;
                case "osmand_plus":
                    doApplicationInstalledCheck(functionName, PACKAGE_NAME_OSMAND_PLUS);
                    launchRouteToIntent(nativeArgs, PACKAGE_NAME_OSMAND_PLUS);
                    break;
                default:
                    doApplicationInstalledCheck(functionName, source);
                    launchRouteToIntent(nativeArgs, source);
                    break;
            }
        }
    }

    private void launchRouteToIntent(@NonNull NativeObject data, @NonNull String source) {
        // -1 marks a missing coordinate, and a destination is built when either coordinate differs
        // from -1, so {destinationLatitude: 40} becomes (40, -1). The mode is cut to its first
        // letter, giving "w" for "walking" and "d" for the default "driving"; an empty mode also
        // becomes "d".
        double destinationLatitude = RhinoUtils.SafeGetDouble(data, "destinationLatitude", -1.0);
        double destinationLongitude = RhinoUtils.SafeGetDouble(data, "destinationLongitude", -1.0);
        String address = RhinoUtils.SafeGetString(data, "address", null);
        String mode = RhinoUtils.SafeGetString(data, "mode", "driving");
        LatLng destination = (destinationLatitude != -1) || (destinationLongitude != -1) ? new LatLng(destinationLatitude, destinationLongitude) : null;

        if (TextUtils.isEmpty(mode))
            mode = "d";
        else
            mode = mode.substring(0, 1);

        launchRouteToIntent(address, destination, mode, source);
    }

    /**
     * Probes the package with getApplicationInfo, which throws NameNotFoundException when the
     * package is absent. That exception is turned into an IllegalArgumentException worded for the
     * known map apps, or a generic message that names the package.
     */
    private void doApplicationInstalledCheck(@NonNull String functionName, @NonNull String packageName) {
        if (TextUtils.isEmpty(functionName))
            throw new IllegalArgumentException("Empty function name argument");

        if (TextUtils.isEmpty(packageName))
            throw new IllegalArgumentException(functionName + "(): Empty package name argument");

        PackageManager manager = getPackageManager();

        try {
            manager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            switch (packageName) {
                case PACKAGE_NAME_GOOGLE_MAPS:
                    throw new IllegalArgumentException(functionName + "(): Google Maps is not installed on this device");
                case PACKAGE_NAME_OSMAND:
                    throw new IllegalArgumentException(functionName + "(): OsmAnd is not installed on this device");
                case PACKAGE_NAME_OSMAND_PLUS:
                    throw new IllegalArgumentException(functionName + "(): OsmAnd+ is not installed on this device");
                default:
                    throw new IllegalArgumentException(functionName + "(): Map application " + packageName + " is not installed on this device");
            }
        }
    }

    /**
     * Builds a "google.navigation:q=" URI with "lat,lng" when a destination exists and otherwise
     * with the address; if neither is present it returns silently. setPackage limits the view
     * intent to the chosen app. The intent is started from the current activity, which avoids the
     * new-task flag that starting from the application context would need, and nothing starts when
     * no usable activity exists.
     */
    private void launchRouteToIntent(String address, LatLng destination, String mode, String sourceApplication) {
        StringBuilder sb = new StringBuilder();

        sb.append("google.navigation:q=");

        if (destination != null) {
            sb.append(destination.latitude);
            sb.append(",");
            sb.append(destination.longitude);
        } else {
            if (TextUtils.isEmpty(address))
                return;

            sb.append(address);
        }

        if (!TextUtils.isEmpty(mode)) {
            sb.append("&mode=");
            sb.append(mode);
        }

        Uri intentUri = Uri.parse(sb.toString());
        Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, intentUri);
        mapIntent.setPackage(sourceApplication);

        Activity activity = getActivity();

        if (activity == null)
            return;

        activity.startActivity(mapIntent);
    }

    @NonNull
    private Context getContext() {
        return context.getApplicationContext();
    }

    @NonNull
    private IXoneAndroidApp getApp() {
        // The cast assumes the Application object implements IXoneAndroidApp; otherwise every GPS
        // call and getActivity fail with ClassCastException.
        return (IXoneAndroidApp)getContext();
    }

    @NonNull
    private PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    @NonNull
    private LocationManager getLocationManager() {
        return getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * An unchecked cast to whatever type the caller expects. An empty name or a null service
     * throws NullPointerException with a message rather than returning null.
     */
    private <T> T getSystemService(String serviceName) {
        if (TextUtils.isEmpty(serviceName))
            throw new NullPointerException("Service name cannot be empty");

        T result = (T)getContext().getSystemService(serviceName);

        if (result == null)
            throw new NullPointerException("Cannot obtain system service " + serviceName);

        return result;
    }

    @Nullable
    private Activity getActivity() {
        IXoneAndroidApp app =  getApp();

        IXoneActivity lastView = (IXoneActivity)app.getLastEditView();

        if (lastView != null) {
            if (lastView.isDestroyedCompat())
                return null;

            return (Activity)lastView;
        }

        IMainEntry mainEntity = app.getMainEntry();

        if (mainEntity == null)
            return null;

        if (mainEntity.isDestroyedCompat())
            return null;

        return (Activity)mainEntity;
    }

    @Override
    public IRuntimeScope getScope() {
        // No runtime scope is exposed; this always returns null.
        return null;
    }
}
