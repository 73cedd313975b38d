/*
 * Exposes Android sensors to Rhino JavaScript through a callable object whose script-visible
 * methods are added as properties that forward to the Java methods. Scripts use sensor names,
 * converted to and from platform type constants by toSensorType and toSensorName, to query sensors
 * or to start listening. listen registers this object as the SensorEventListener on a lazily
 * started handler thread and stores the script callbacks. Each event then reaches those callbacks
 * through invokeCallback, which rebinds the global "self" to the object captured at registration.
 * The VBScript-facing IRuntimeObject methods all throw, so only the JavaScript path works.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.threading.HandlerThreadCompat;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

@ScriptAllowed
public class ScriptSensorManager extends BaseFunction implements IRuntimeObject, SensorEventListener, ThreadFactory {  
    /**
     * Calling the object from script acts as a factory. It returns a new instance built from this
     * one's application context and app data, so each caller gets its own callbacks, listener
     * registrations and handler thread.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
          return new ScriptSensorManager(context, appData);
    }

    /**
     * Used as the prefix of exception messages, as the name of the handler thread and of threads
     * made by newThread, and as the function name returned by getName.
     */
    private static final String TAG = "SensorManager";

    /**
     * Computed once when the class loads and shared by every instance; addJavascriptFunctions
     * turns each entry into a script property.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(
            ScriptSensorManager.class,
            ScriptAllowed.class
    );

    private final IXoneApp appData;
    private final Context context;
    private final SensorManager sensorManager;
    /**
     * Replaced on every listen call, so one instance keeps only the most recent pair of callbacks
     * even when several sensors are registered.
     */
    private Function jsOnSensorChanged;
    private Function jsOnSensorAccuracyChanged;
    /**
     * The script's "self" captured at listen time and restored into the global scope while each
     * callback runs.
     */
    private IXoneObject selfObject;
    /**
     * Null while no listener thread is running; startThread creates it and stopThread clears it.
     */
    private HandlerThreadCompat handlerThread;


    public ScriptSensorManager(@NonNull Context context, @Nullable IXoneApp appData) {
        // Only the application context is kept, so the instance does not hold an activity. getApp
        // later casts this context to IXoneAndroidApp, which the application object must
        // implement.
        this.context = context.getApplicationContext();
        this.appData = appData;

        sensorManager = (SensorManager) Utils.getService(this.context, Context.SENSOR_SERVICE);
        // Construction fails outright when the sensor service is missing, so every later method
        // can use sensorManager without a null check.
        if (sensorManager == null)
            throw new IllegalStateException(TAG + "(): Cannot obtain sensor service instance");

        // Runs per instance because the properties are put on this object, not on a shared
        // prototype.
        addJavascriptFunctions();
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            // Each wrapper captures its own Method and ignores the script's scope and thisObj,
            // always invoking the method on this Java instance with the raw script arguments.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptSensorManager.this, method, args);
                }

            });
        }
    }

    /**
     * An empty or null name throws IllegalArgumentException. Unknown names fall back to TYPE_ALL,
     * for example "foo" maps to TYPE_ALL. A known name whose sensor needs a newer API level breaks
     * out of the switch and throws UnsupportedOperationException, as "step_counter" does below
     * KITKAT.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static int toSensorType(@NonNull String sensorName) {
        if (TextUtils.isEmpty(sensorName))
            throw new IllegalArgumentException("Empty sensor type argument");

        // Switching on a String would throw on null, which the emptiness check above rules out.
        switch (sensorName) {
            case "all":
                return Sensor.TYPE_ALL;
            case "accelerometer":
                return Sensor.TYPE_ACCELEROMETER;
            case "magnetic_field":
                return Sensor.TYPE_MAGNETIC_FIELD;
            case "orientation":
                return Sensor.TYPE_ORIENTATION;
            case "gyroscope":
                return Sensor.TYPE_GYROSCOPE;
            case "light":
                return Sensor.TYPE_LIGHT;
            case "pressure":
                return Sensor.TYPE_PRESSURE;
            case "temperature":
                return Sensor.TYPE_TEMPERATURE;
            case "proximity":
                return Sensor.TYPE_PROXIMITY;

            case "gravity":
                // The version checks run at runtime because the TargetApi annotation only silences
                // lint and does not guard the constants.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    return Sensor.TYPE_GRAVITY;
                break;
            case "linear_acceleration":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    return Sensor.TYPE_LINEAR_ACCELERATION;
                break;
            case "rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                    return Sensor.TYPE_ROTATION_VECTOR;
                break;

            case "relative_humidity":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    return Sensor.TYPE_RELATIVE_HUMIDITY;
                break;
            case "ambient_temperature":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    return Sensor.TYPE_AMBIENT_TEMPERATURE;
                break;

            case "magnetic_field_uncalibrated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
                break;
            case "game_rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return Sensor.TYPE_GAME_ROTATION_VECTOR;
                break;
            case "gyroscope_uncalibrated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return Sensor.TYPE_GYROSCOPE_UNCALIBRATED;
                break;
            case "significant_motion":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    return Sensor.TYPE_SIGNIFICANT_MOTION;
                break;

            case "step_detector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Sensor.TYPE_STEP_DETECTOR;
                break;
            case "step_counter":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Sensor.TYPE_STEP_COUNTER;
                break;
            case "geomagnetic_rotation_vector":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR;
                break;
            case "motion_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    return Sensor.TYPE_MOTION_DETECT;
                break;
            case "heart_rate":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                    return Sensor.TYPE_HEART_RATE;
                break;

            /* API-24 sensors */

            case "heart_beat":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return Sensor.TYPE_HEART_BEAT;
                break;
            case "stationary_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return Sensor.TYPE_STATIONARY_DETECT;
                break;
            case "pose_6dof":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return Sensor.TYPE_POSE_6DOF;
                break;

            /* API-26 sensors */

            case "accelerometer_uncalibrated":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    return Sensor.TYPE_ACCELEROMETER_UNCALIBRATED;
                break;
            case "low_latency_offbody_detect":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    return Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT;
                break;

            // Any unrecognised name, including a misspelled one, quietly selects all sensors
            // rather than failing.
            default:
                return Sensor.TYPE_ALL;
        }

        // Reached only through a break, meaning the name was recognised but the running API level
        // is too old for it.
        throw new UnsupportedOperationException("This sensor is unavailable on this Android API level");
    }

    public static String toSensorName(@NonNull SensorEvent event) {
        // Delegates to the int overload so that events and sensors share one mapping.
        return toSensorName(event.sensor.getType());
    }

    public static String toSensorName(@NonNull Sensor sensor) {
        return toSensorName(sensor.getType());
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static String toSensorName(int sensorType) {
        switch (sensorType) {
            case Sensor.TYPE_ALL:
                return "all";
            case Sensor.TYPE_ACCELEROMETER:
                return "accelerometer";
            case Sensor.TYPE_MAGNETIC_FIELD:
                return "magnetic_field";
            case Sensor.TYPE_ORIENTATION:
                return "orientation";
            case Sensor.TYPE_GYROSCOPE:
                return "gyroscope";
            case Sensor.TYPE_LIGHT:
                return "light";
            case Sensor.TYPE_PRESSURE:
                return "pressure";
            case Sensor.TYPE_TEMPERATURE:
                return "temperature";
            case Sensor.TYPE_PROXIMITY:
                return "proximity";

            case Sensor.TYPE_GRAVITY:
                return "gravity";
            case Sensor.TYPE_LINEAR_ACCELERATION:
                return "linear_acceleration";
            case Sensor.TYPE_ROTATION_VECTOR:
                return "rotation_vector";

            case Sensor.TYPE_RELATIVE_HUMIDITY:
                return "relative_humidity";
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
                return "ambient_temperature";

            case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:
                return "magnetic_field_uncalibrated";
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                return "game_rotation_vector";
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                return "gyroscope_uncalibrated";
            case Sensor.TYPE_SIGNIFICANT_MOTION:
                return "significant_motion";

            case Sensor.TYPE_STEP_DETECTOR:
                return "step_detector";
            case Sensor.TYPE_STEP_COUNTER:
                return "step_counter";
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                return "geomagnetic_rotation_vector";
            case Sensor.TYPE_MOTION_DETECT:
                return "motion_detect";
            case Sensor.TYPE_HEART_RATE:
                return "heart_rate";

            case Sensor.TYPE_HEART_BEAT:
                return "heart_beat";
            case Sensor.TYPE_STATIONARY_DETECT:
                return "stationary_detect";
            case Sensor.TYPE_POSE_6DOF:
                return "pose_6dof";

            case Sensor.TYPE_ACCELEROMETER_UNCALIBRATED:
                return "accelerometer_uncalibrated";
            case Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT:
                return "low_latency_offbody_detect";
        }

        return "all";
    }

    /**
     * Catches the selfObject reference from javaScript context
     */
    @Nullable
    private IXoneObject getSelfObject() {
        // Returns null when "self" is missing or is not an IXoneObject, so listen may store a null
        // selfObject.
        Object referrer = XOneJavascript.getGlobalScope().get("self");
        if (referrer instanceof IXoneObject)
            return (IXoneObject) referrer;

        return null;
    }
    /**
     * A null callback is skipped, which lets listen accept options without one of the handlers.
     * When a global scope exists, "self" is swapped to selfObject for the duration of the call.
     * The finally block restores the previous value even if the script throws. Any exception,
     * including one from the swap itself, is routed to handleError instead of propagating into the
     * sensor thread.
     */
    private void invokeCallback(@Nullable final Function callback, @NonNull final Object... params) {
        if (callback == null)
            return;

        try {
            ScriptableObject globalScope = XOneJavascript.getGlobalScope();
            if (globalScope == null) {
                // Without a global scope there is no "self" to rebind, so the callback runs as is.
                XOneJavascript.run(callback, params);
                return;
            }

            Object oldSelf = ScriptableObject.getProperty(globalScope, "self");
            ScriptableObject.putProperty(globalScope, "self", selfObject);
            try {
                XOneJavascript.run(callback, params);
            } finally {
                ScriptableObject.putProperty(globalScope, "self", oldSelf);
            }
        } catch (final Exception e) {
            handleError(e);
        }
    }

    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    @Nullable
    private IXoneActivity getActivity() {
        // The last edit view is treated as the current activity, and a destroyed one is reported
        // as null so that errors are not shown on a dead screen.
        IXoneActivity activity = (IXoneActivity) getApp().getLastEditView();
        return (activity != null && !activity.isDestroyedCompat()) ? activity : null;
    }

    /**
     * Errors are shown through the live activity when there is one; otherwise they are only
     * printed to the stack trace output.
     */
    private void handleError(@NonNull final Throwable e) {
        if (e == null) return;

        IXoneActivity lastActivity = getActivity();
        if (lastActivity != null)
            lastActivity.handleError(e);
        else
            e.printStackTrace();
    }

    /**
     * This and the following IRuntimeObject methods serve the VBScript runtime and always throw,
     * so the object is usable only from JavaScript.
     */
    @Override
    public String getDefaultMethod() {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @Override
    public Object GetPropertyManager(String name, Object[] context) {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    @Override
    public Object Invoke(String name, int flags, Object[] args) {
        throw new UnsupportedOperationException(TAG + "(): Not implemented on VBScript");
    }

    /**
     * Creates the thread only once. Repeated listen calls reuse the same handler, so every
     * registered sensor delivers its events on one thread.
     */
    private Handler startThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThreadCompat(TAG);
            handlerThread.start();
        }

        return handlerThread.getThreadHandler();
    }

    private void stopThread() {
        if (handlerThread == null)
            return;

        // Clearing the reference afterwards lets a later listen start a fresh thread.
        handlerThread.quitSafelyIfPossible();
        handlerThread = null;
    }

    @ScriptAllowed
    public NativeArray getSensorList(Object... args) {
        // Accepts zero or one argument. With none, the default "all" lists every sensor, and an
        // unknown name also lists every sensor because toSensorType falls back to TYPE_ALL.
        Utils.CheckIncorrectParamRange("GetSensorList", args, 0, 1);

        int iSensorType = toSensorType(Utils.SafeGetParameter(args, 0, "all"));
        List<Sensor> lstSensors = sensorManager.getSensorList(iSensorType);
        // Replaces a null result with an empty list so the conversion below always yields an
        // array.
        if (lstSensors == null)
            lstSensors = new ArrayList<>();

        ArrayList<ScriptSensor> lstScriptSensors = new ArrayList<>(lstSensors.size());
        for (Sensor sensor : lstSensors)
            lstScriptSensors.add(new ScriptSensor(sensor));

        // Each platform Sensor is wrapped in a ScriptSensor before conversion, so scripts receive
        // an array of ScriptSensor objects.
        return (NativeArray) TypeConverter.toJavascript(lstScriptSensors);
    }

    @ScriptAllowed
    public ScriptSensor getSensor(Object... args) {
        Utils.CheckIncorrectParamRange("GetSensor", args, 0, 1);

        // Unlike getSensorList there is no default here; an empty or missing type is rejected
        // before mapping.
        String sSensorType = Utils.SafeGetParameter(args, 0, "");
        if (TextUtils.isEmpty(sSensorType))
            throw new IllegalArgumentException("GetSensor" + "(): Empty sensor type argument");

        int iSensorType = toSensorType(sSensorType);
        // getDefaultSensor returns null when the device has no sensor of that type, and that null
        // is handed to ScriptSensor unchanged.
        Sensor sensor = sensorManager.getDefaultSensor(iSensorType);

        return new ScriptSensor(sensor);
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.FROYO)
    public int getDisplayOrientation() {
        // Converts the default display's rotation constant into degrees, for example ROTATION_90
        // becomes 90. A missing window service or display yields 0.
        final WindowManager winManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (winManager == null)
            return Surface.ROTATION_0;

        final Display display = winManager.getDefaultDisplay();
        if (display == null)
            return 0;

        switch (display.getRotation()) {
            case Surface.ROTATION_0: return 0;
            case Surface.ROTATION_90: return 90;
            case Surface.ROTATION_180: return 180;
            case Surface.ROTATION_270: return 270;
            default: return 0;
        }
    }

    @ScriptAllowed
    public synchronized void listen(Object... args) {
        // Exactly one non-null argument is required. It must be a script object with a "type" name
        // and optional "onSensorChanged" and "onSensorAccuracyChanged" functions.
        Utils.CheckNullParameters("Listen", args);
        Utils.CheckIncorrectParamCount("Listen", args, 1);

        if (args[0] instanceof NativeObject) {
            NativeObject options = (NativeObject) args[0];
            jsOnSensorChanged = RhinoUtils.SafeGetFunction(options, "onSensorChanged", null);
            jsOnSensorAccuracyChanged = RhinoUtils.SafeGetFunction(options, "onSensorAccuracyChanged", null);
            // A missing "type" reaches toSensorType as null and throws IllegalArgumentException
            // after the callbacks have already been replaced.
            int iSensorType = toSensorType(RhinoUtils.SafeGetString(options, "type", null));
            Sensor sensor = sensorManager.getDefaultSensor(iSensorType);

            // Captured now because callbacks run later on the sensor thread, when the global
            // "self" may point at a different object.
            selfObject = getSelfObject();
            // Passing the handler makes the framework deliver events on the background thread
            // instead of the main thread. Listening again to a sensor that is already registered
            // changes only the stored callbacks.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, startThread());

        } else if (args[0] == null) {
            throw new IllegalArgumentException("Listen" + "(): Empty argument");

        } else {
            throw new IllegalArgumentException("Listen(): Invalid argument of type " + args[0].getClass().getSimpleName());
        }
    }

    @ScriptAllowed
    public synchronized void stopListening(Object... args) {
        // With a type, only that sensor is unregistered and the thread keeps running for any
        // others. With no usable options, every registration is removed and the thread is stopped.
        if (args != null && args.length > 0 && args[0] instanceof NativeObject) {
            NativeObject options = (NativeObject) args[0];
            // As in listen, a missing "type" throws here, and an unknown name maps to TYPE_ALL.
            int iSensorType = toSensorType(RhinoUtils.SafeGetString(options, "type", null));
            Sensor sensor = sensorManager.getDefaultSensor(iSensorType);

            sensorManager.unregisterListener(this, sensor);
        } else {
            sensorManager.unregisterListener(this);

            stopThread();
        }
    }

    /**
     * Constructs a new native thread instance.
     *
     * @param runnable a runnable to be executed by new created thread instance
     * @return constructed thread
     */
    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        // Each thread created here is named after TAG so it can be identified among the process
        // threads.
        Thread thread = new Thread(runnable);
        thread.setName(TAG);
        return thread;
    }

    /**
     * Called when a sensor value has changed.
     * and invokes a callback
     *
     * @param sensorEvent event
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Runs on the handler thread; the event is wrapped in a ScriptSensorEvent before being
        // passed as the only callback argument.
        invokeCallback(jsOnSensorChanged, new ScriptSensorEvent(sensorEvent));
    }

    /**
     * Called when the accuracy of a sensor has changed.
     *
     * @param sensor   sensor
     * @param accuracy new accuracy
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // The script callback receives the wrapped sensor first and the raw accuracy integer
        // second.
        invokeCallback(jsOnSensorAccuracyChanged, new ScriptSensor(sensor), accuracy);
    }

    @Override
    public String getName() {
        // Reported as the function name to Rhino, so the script object identifies itself as
        // "SensorManager".
        return TAG;
    }
}
