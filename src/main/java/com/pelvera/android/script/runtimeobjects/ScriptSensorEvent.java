/*
 * Exposes one SensorEvent to JavaScript: its sensor (wrapped), its accuracy, its values as a
 * JavaScript array, and its timestamp turned into a JavaScript Date. Methods are registered as
 * properties in the constructor, in the same way as the other script objects. The two
 * time-reference fields are per-instance state shared by successive getTimestamp calls.
 */
package com.pelvera.android.script.runtimeobjects;

import android.hardware.SensorEvent;

import androidx.annotation.NonNull;

import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class ScriptSensorEvent extends BaseFunction {
    public ScriptSensorEvent(@NonNull SensorEvent sensorEvent) {
        this.sensorEvent = sensorEvent;
        addJavascriptFunctions();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        throw new UnsupportedOperationException("Cannot instantiate objects of type sensor event");
    }

    private final SensorEvent sensorEvent;

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for(final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptSensorEvent.this, method, args);
                }
            });
        }
    }

    /**
     * Both fields start at 0, and getTimestamp reads that pair of zeros as "no reference taken
     * yet".
     */
    private long nSensorTimeReference;
    private long nMyTimeReference;

    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptSensorEvent.class, ScriptAllowed.class);

    @ScriptAllowed
    public ScriptSensor getSensor() {
        // Builds a new ScriptSensor wrapper on each call.
        return new ScriptSensor(sensorEvent.sensor);
    }

    @ScriptAllowed
    public int getAccuracy() {
        return sensorEvent.accuracy;
    }

    /**
     * The first call anchors the event's nanosecond timestamp to the current wall-clock
     * milliseconds, so it returns "now". Later calls on the same instance add the elapsed sensor
     * time, converted to ms and rounded. For example, if the timestamp was 2,500,000 ns past the
     * reference, the difference is 2.5 ms, Math.round gives 3, and the result is the reference
     * time plus 3 ms.
     */
    @ScriptAllowed
    public Scriptable getTimestamp() {
        if (nSensorTimeReference == 0 && nMyTimeReference == 0)
        {
            nSensorTimeReference = sensorEvent.timestamp;
            nMyTimeReference = System.currentTimeMillis();
        }

        long nTimeDiff = (sensorEvent.timestamp - nSensorTimeReference);
        long nDateRef = nMyTimeReference + Math.round(nTimeDiff / 1000000.0d);

        return TypeConverter.toJavascriptDate(nDateRef);
    }

    @ScriptAllowed
    public NativeArray getValues() {
        // The cast assumes TypeConverter turns the float[] values into a NativeArray.
        return (NativeArray) TypeConverter.toJavascript(sensorEvent.values);
    }
}
