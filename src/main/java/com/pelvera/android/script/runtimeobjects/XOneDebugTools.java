package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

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
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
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
import xone.utils.StringUtils;

/**
 * Script object DebugTools: reports how much memory the app process uses, as an object or
 * written to the debug log.
 */
@ScriptAllowed
public class XOneDebugTools extends BaseFunction implements IRuntimeObject {

    /**
     * Scanned once for the class; every instance exposes the same methods to scripts.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneDebugTools.class, ScriptAllowed.class);
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    private final IXoneAndroidApp app;
    private final IXoneApp appData;

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function gives a new instance sharing the same app and app data.
        return new XOneDebugTools(app, appData);
    }

    public XOneDebugTools(@NonNull IXoneAndroidApp app, IXoneApp appData) {
        super();
        this.app = app;
        this.appData = appData;
        addJavascriptFunctions();
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(XOneDebugTools.this, method, args);
                }
            });
        }
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> runtimeMap = new Hashtable<>();

        XoneVBSTypeInfoHolder holderInfo = new XoneVBSTypeInfoHolder("GetMemoryInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
        runtimeMap.put(holderInfo.getName().toLowerCase(Locale.US), holderInfo);

        holderInfo = new XoneVBSTypeInfoHolder("LogMemoryInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
        holderInfo.AddParam("title", RuntimeParameterType.RTTI_PARAM_STRING, true);
        runtimeMap.put(holderInfo.getName().toLowerCase(Locale.US), holderInfo);

        return runtimeMap;
    }

    @Override
    public IRuntimeScope getScope() {
        // The app data must be an IScriptRuntime, or this cast throws.
        return ((IScriptRuntime) appData).getCurrentScope();
    }

    @Override
    public Object Invoke(String name, int nInvokeType, Object[] params) throws JSONException {
        // Locale.US keeps the lowercasing the same on every device locale; names match ignoring
        // case.
        String wantedName = name.toLowerCase(Locale.US);

        if (wantedName.equals("getmemoryinfo"))
            return getMemoryInfo();
        if (wantedName.equals("logmemoryinfo"))
            return logMemoryInfo(params);

        throw new UnsupportedOperationException(getName() + ": " + name + " not implemented");
    }

    /**
     * Heap figures of the process in bytes (TOTAL is the heap limit, USED and FREE the Java heap;
     * MAX is the memory class in MB) and its PSS, PRIV and SHARED sizes in KB.
     */
    @ScriptAllowed
    public NativeObject getMemoryInfo() throws JSONException {
        NativeObject result = new NativeObject();

        // Both sources go into one object; putProperty overwrites, so a key found in both keeps
        // the value from getProcessRamSize.
        putAll(result, Utils.getProcessRamStack(getContext()));
        putAll(result, Utils.getProcessRamSize(getContext()));

        return result;
    }

    /**
     * Writes the same figures to the debug log under the given title.
     */
    @ScriptAllowed
    public Object logMemoryInfo(Object... args) throws JSONException {
        // Zero or one argument; the title is optional.
        Utils.CheckIncorrectParamRange("LogMemoryInfo", args, 0, 1);

        String sTitle = "";
        // A null title becomes "" as well.
        if (args != null && args.length > 0)
            sTitle = StringUtils.SafeToString(args[0], "");

        // Two log lines under the same tag and title, the first with the heap figures and the
        // second with the sizes.
        Utils.DebugLog("XoneAndroidFramework", Utils.formatMemoryResponse(getContext(), sTitle));
        Utils.DebugLog("XoneAndroidFramework", Utils.formatMemoryResponseSize(getContext(), sTitle));
        return null;
    }

    /**
     * Only top-level keys are copied; a nested JSON value is stored as the JSON object itself, not
     * turned into a script object.
     */
    private static void putAll(NativeObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String sKey = keys.next();
            ScriptableObject.putProperty(target, sKey, source.get(sKey));
        }
    }

    @NonNull
    private Context getContext() {
        // The app passed to the constructor must also be an Android Context, or this cast throws.
        return (Context) app;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String wantedValue = name.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(wantedValue))
            return lstTypeInfoList.get(wantedValue);

        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] Params) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return "DebugTools";
    }
}
