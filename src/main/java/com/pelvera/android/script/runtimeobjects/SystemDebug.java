/*
 * Exposes one script method that writes a string to the debug log. JavaScript sees
 * writeStringToLog as a property that forwards through RuntimeObjectTools.invokeJsMethod. The
 * VBS-style runtime reaches the same method through Invoke, which matches the lowercased name.
 * Both paths end in the same null and empty checks before logging.
 */
package com.pelvera.android.script.runtimeobjects;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

public class SystemDebug extends BaseFunction implements IRuntimeObject {

    /**
     * Calling the object as a JavaScript function returns a new SystemDebug that shares app and
     * appData with this one.
     */
    @Override
    public Object call(
            Context cx,
            Scriptable scope,
            Scriptable thisObj,
            Object[] args) {
        return new SystemDebug(app, appData);
    }

    private final IXoneAndroidApp app;
    private final IXoneApp appData;

    /**
     * Registers the JavaScript properties at construction, so a new instance is usable from
     * scripts at once.
     */
    public SystemDebug(@NonNull IXoneAndroidApp app, IXoneApp appData) {
        super();
        this.app = app;
        this.appData = appData;
        addJavascriptFunctions();
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() > 0) {

            for (final Method method : lstScriptAllowedMethods) {

                ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                    @Override
                    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        return RuntimeObjectTools.invokeJsMethod(SystemDebug.this, method, args);
                    }
                });
            }
        }
    }

    /**
     * Resolved once by reflection and shared by all instances.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SystemDebug.class, ScriptAllowed.class);
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    /**
     * Keyed by the holder's name "WriteStringToLog", kept in its mixed case.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> runtimeMap = new Hashtable<>();


        XoneVBSTypeInfoHolder objParam1 = new XoneVBSTypeInfoHolder("WriteStringToLog", RuntimeTypeInfoType.RTTI_FUNCTION);
        objParam1.AddParam("Value", RuntimeParameterType.RTTI_PARAM_STRING, false);
        runtimeMap.put(objParam1.getName(), objParam1);

        return runtimeMap;

    }

    /**
     * Returns the current scope of the script runtime that appData is cast to.
     */
    @Override
    public IRuntimeScope getScope() {
        return ((IScriptRuntime) appData).getCurrentScope();
    }

    /**
     * Any name other than writestringtolog, ignoring case, throws. The params array passes to the
     * method unchanged.
     */
    @Override
    public Object Invoke(String name, int nInvokeType, Object[] params) {

        // Only method invocations (type 0) are supported
        if (nInvokeType != 0) {
            throw new UnsupportedOperationException("This object has no properties, only methods");
        }

        String wantedName = name.toLowerCase(Locale.US);

        if (wantedName.equals("writestringtolog")) {
            return writeStringToLog(params);
        } else  {
            throw new UnsupportedOperationException(name + " not implemented");

        }

    }

    /**
     * Always returns null. Exactly one argument is required, and a null or empty value is dropped
     * without logging.
     */
    @ScriptAllowed
    public Object writeStringToLog(Object... args) {
        Utils.CheckNullParameters("WriteStringToLog", args);
        Utils.CheckIncorrectParamCount("WriteStringToLog", args, 1);

        String value = StringUtils.SafeToString(args[0], null);
        if (TextUtils.isEmpty(value))
            return null;

        // Logged under the fixed tag XoneAndroidFramework.
        Utils.DebugLog("XoneAndroidFramework", value);
        return null;
    }


    /**
     * Lowercases the requested name and looks it up directly as a key; a name with no matching key
     * returns null.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String wantedValue = name.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(wantedValue))
            return lstTypeInfoList.get(wantedValue);

        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] Params)
            throws XoneScriptException {
        return null;
    }


    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "SystemDebug";
    }

}
