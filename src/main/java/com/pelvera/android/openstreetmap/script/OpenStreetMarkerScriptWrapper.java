/*
 * Wraps an osmdroid Marker, and the MapView that shows it, as a script object so that JavaScript
 * can read and change the marker. The constructor registers each @ScriptAllowed method on this
 * object as a JavaScript function property with the same name, and each such function forwards its
 * arguments to that Java method. The map is held only through a weak reference, so the wrapper
 * does not keep it from being garbage collected. An optional JavaScript callback runs with the
 * global "self" set to the wrapper's object and restored afterwards.
 */
package com.pelvera.android.openstreetmap.script;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class OpenStreetMarkerScriptWrapper extends BaseFunction {

    private final WeakReference<MapView> weakReferenceOpenStreetMap;

    private final Marker marker;
    private final Function jsCallback;
    private final IXoneObject selfObject;

    /**
     * Static, so the reflection scan runs once for the class and every instance reuses the same
     * list when it registers its functions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods =
            WrapReflection.SafeGetAnnotatedMethods(OpenStreetMarkerScriptWrapper.class, ScriptAllowed.class);

    public OpenStreetMarkerScriptWrapper(@NonNull MapView openStreetMap, @NonNull Marker marker) {
        this(openStreetMap, marker, null, null);
    }

    /**
     * The callback and the self object may be null, and the two-argument constructor passes null
     * for both; hasCallback reports whether a callback was given.
     */
    public OpenStreetMarkerScriptWrapper(@NonNull MapView openStreetMap,
                                         @NonNull Marker marker,
                                         Function jsCallback,
                                         IXoneObject selfObject) {
        this.weakReferenceOpenStreetMap = new WeakReference<>(openStreetMap);
        this.marker = marker;
        this.jsCallback = jsCallback;
        this.selfObject = selfObject;

        // Runs last, after all fields are set, so the registered functions never reach a
        // half-built wrapper.
        addJavascriptFunctions();
    }

    @Nullable
    public MapView getOpenStreetMap() {
        // Returns null once the map has been garbage collected, so every caller must check the
        // result.
        return weakReferenceOpenStreetMap.get();
    }

    public void invokeCallback(@NonNull Object... args) {
        internaleInvokeCallback(this.jsCallback, args);
    }

    /**
     * When there is no global scope, the callback runs through the two-argument run overload and
     * "self" is not replaced.
     */
    private void internaleInvokeCallback(@NonNull Function callbackFunction, @NonNull Object... args) {
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        if (globalScope == null) {
            XOneJavascript.run(callbackFunction, args);
            return;
        }

        // Temporarily replace the global "self" while the callback runs
        Object selfObjectOld = ScriptableObject.getProperty(globalScope, "self");

        globalScope.putProperty(globalScope, "self", selfObject);
        try {
            XOneJavascript.run(this, callbackFunction, args);
        } finally {
            // Restoring the old value in finally keeps the swap temporary even if the callback
            // throws, so later scripts see the previous "self".
            ScriptableObject.putProperty(globalScope, "self", selfObjectOld);
        }
    }

    public boolean hasCallback() {
        return this.jsCallback != null;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            // Each anonymous function captures its own final Method, so the property "setVisible"
            // always calls setVisible, and so on for the other methods.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // The Rhino context, scope and thisObj are ignored, and the call always
                    // targets the enclosing wrapper.
                    return RuntimeObjectTools.invokeJsMethod(OpenStreetMarkerScriptWrapper.this, method, args);
                }
            });
        }
    }

    @ScriptAllowed
    public Marker getMarker() {
        return marker;
    }

    @ScriptAllowed
    public boolean isVisible() {
        return marker.isDisplayed();
    }

    @ScriptAllowed
    public boolean isDraggable() {
        return marker.isDraggable();
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setVisible(Object... args) {
        Utils.CheckNullParameters("SetVisible", args);
        Utils.CheckIncorrectParamRange("SetVisible", args, 0, 1);

        // Boolean.parseBoolean is true only for the text "true" in any letter case; for example,
        // "yes", "1" or a null string all give false.
        boolean visible = Boolean.parseBoolean(StringUtils.SafeToString(args[0], null));

        if (this.marker != null) {
            this.marker.setVisible(visible);
        }

        // Returning the wrapper lets scripts chain calls, as in
        // setVisible(true).setDraggable(false).
        return this;
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setDraggable(Object... args) {
        Utils.CheckNullParameters("SetDraggable", args);
        Utils.CheckIncorrectParamRange("SetDraggable", args, 0, 1);

        boolean draggable = Boolean.parseBoolean(StringUtils.SafeToString(args[0], null));

        if (this.marker != null) {
            this.marker.setDraggable(draggable);
        }

        return this;
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper remove() {
        MapView openStreetMap = getOpenStreetMap();

        if (openStreetMap != null) {
            if (this.marker != null) {
                this.marker.remove(openStreetMap);
            }
        }

        return this;
    }

    @ScriptAllowed
    public OpenStreetMarkerScriptWrapper setPosition(Object... args) {
        Utils.CheckNullParameters("SetPosition", args);
        Utils.CheckIncorrectParamCount("SetPosition", args, 2);

        // Both coordinates use 0.0 as the fallback value, so input that cannot be read puts the
        // marker at latitude 0, longitude 0.
        double latitude = NumberUtils.SafeToDouble(args[0], 0.0d);
        double longitude = NumberUtils.SafeToDouble(args[1], 0.0d);

        GeoPoint position = new GeoPoint(latitude, longitude);
        if (this.marker != null) {
            this.marker.setPosition(position);
        }

        return this;
    }

    @ScriptAllowed
    public NativeArray getPosition() {
        GeoPoint position = marker.getPosition();

        // Gives scripts a two-element array in the order latitude, longitude, for example [40.4,
        // -3.7].
        return new NativeArray(new Object[]{
                position.getLatitude(),
                position.getLongitude()
        });
    }

    @ScriptAllowed
    public double getLatitude() {
        GeoPoint position = marker.getPosition();

        return position.getLatitude();
    }

    @ScriptAllowed
    public double getLongitude() {
        GeoPoint position = marker.getPosition();

        return position.getLongitude();
    }

    @ScriptAllowed
    public String getId() {
        if (this.marker != null) {
            return this.marker.getId();
        }

        // Without a marker, scripts get an empty string rather than null.
        return "";
    }

    @ScriptAllowed
    public Object getTag() {
        if (this.marker != null) {
            return this.marker.getId();
        }

        return null;
    }
}
