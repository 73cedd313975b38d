/*
 * Exposes one hardware Sensor to JavaScript as a read-only object with its name, type, vendor and
 * version. The constructor registers every @ScriptAllowed method as a property that forwards
 * through RuntimeObjectTools. Calling the object as a function always throws, so scripts cannot
 * create sensors themselves.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.hardware.Sensor;

import androidx.annotation.NonNull;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class ScriptSensor extends BaseFunction {
    public ScriptSensor(@NonNull Sensor sensor) {
        this.sensor = sensor;
        addJavascriptFunctions();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        throw new UnsupportedOperationException("Cannot instantiate objects of type sensor");
    }

    private final Sensor sensor;

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for(final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptSensor.this, method, args);
                }
            });
        }
    }

    /**
     * Collected at class load, before any constructor reads it in addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptSensor.class, ScriptAllowed.class);

    @ScriptAllowed
    public String getName() {
        return sensor.getName();
    }

    @ScriptAllowed
    @TargetApi(20)
    public String getType() {
        // Returns the name that ScriptSensorManager.toSensorName gives for the numeric type, not
        // the number itself.
        return ScriptSensorManager.toSensorName(sensor.getType());
    }

    @ScriptAllowed
    public String getVendor() {
        return sensor.getVendor();
    }

    @ScriptAllowed
    public int getVersion() {
        return sensor.getVersion();
    }
}
