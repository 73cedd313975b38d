/*
 * Offers Base64 encoding and decoding of text to scripts, with an optional charset name for the
 * text side. Host calls arrive through Invoke, which lowercases the name and routes tobase64 or
 * frombase64 to the matching method. GetTypeInfo lowercases the same way and looks the name up in
 * a static table that describes both functions, each with one required and one optional string
 * parameter. JavaScript calls use properties bound in the constructor that forward to
 * RuntimeObjectTools.invokeJsMethod. An instance holds nothing but the context and app data it was
 * built with.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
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

@ScriptAllowed
public class Encoder extends BaseFunction implements IRuntimeObject {
    /**
     * Shared by all instances and keyed by lowercase name, for example "tobase64".
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(Encoder.class, ScriptAllowed.class);
    private final Context context;
    private final IXoneApp appData;

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object from JavaScript gives a new Encoder with the same context and app
        // data.
        return new Encoder(context, appData);
    }

    public Encoder(Context context, IXoneApp appData) {
        this.context = context;
        this.appData = appData;

        addJavascriptFunctions();
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        java.util.Hashtable<String, IRuntimeTypeInfo> hashtable = new Hashtable<>();

        XoneVBSTypeInfoHolder xteToBase64 = new XoneVBSTypeInfoHolder("ToBase64", RuntimeTypeInfoType.RTTI_FUNCTION); // NON-NLS

        xteToBase64.AddParam("string", RuntimeParameterType.RTTI_PARAM_STRING, false); // NON-NLS
        xteToBase64.AddParam("encoding", RuntimeParameterType.RTTI_PARAM_STRING, true); // NON-NLS

        // Lowercased with Locale.US so the key does not change with the device locale, matching
        // the lookups in Invoke and GetTypeInfo.
        hashtable.put(xteToBase64.getName().toLowerCase(Locale.US), xteToBase64);

        XoneVBSTypeInfoHolder xteFromBase64 = new XoneVBSTypeInfoHolder("FromBase64", RuntimeTypeInfoType.RTTI_FUNCTION); // NON-NLS

        xteFromBase64.AddParam("base64", RuntimeParameterType.RTTI_PARAM_STRING, false); // NON-NLS
        xteFromBase64.AddParam("encoding", RuntimeParameterType.RTTI_PARAM_STRING, true); // NON-NLS

        hashtable.put(xteFromBase64.getName().toLowerCase(Locale.US), xteFromBase64);

        return hashtable;
    }

    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // Each bound function runs the same Java method on this instance with the
                    // script's arguments.
                    return RuntimeObjectTools.invokeJsMethod(Encoder.this, method, args);
                }
            });
        }
    }

    @Override
    public Object Invoke(String name, int calltype, Object[] parameters) throws Exception {
        String lowercaseName = name.toLowerCase(Locale.US);

        if (lowercaseName.equals("tobase64")) { // NON-NLS
            return toBase64(parameters);
        }
        if (lowercaseName.equals("frombase64")) { // NON-NLS
            return fromBase64(parameters);
        }

        // Unknown names return null instead of throwing, and calltype is never consulted.
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String lowercaseName = name.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(lowercaseName))
            return lstTypeInfoList.get(lowercaseName);
        return null;
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.FROYO)
    public String toBase64(Object... p) throws Exception {
        // Arguments are checked first: null entries and counts outside one to two are rejected
        // before any conversion.
        Utils.CheckNullParameters("ToBase64", p); // NON-NLS
        Utils.CheckIncorrectParamRange("ToBase64", p, 1, 2); // NON-NLS
        String input = StringUtils.SafeToString(p[0]);
        byte[] byteData;
        // Without a second argument, the text is turned into bytes with the platform default
        // charset.
        if (p.length >= 2) {
            String encoding = StringUtils.SafeToString(p[1]);
            byteData = input.getBytes(encoding); // throws exception if does not support
        } else {
            byteData = input.getBytes();
        }
        // NO_WRAP keeps the output on one line with no trailing newline. For example, "hi" (bytes
        // 0x68 0x69) gives "aGk=".
        return Base64.encodeToString(byteData, Base64.NO_WRAP);
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.FROYO)
    public String fromBase64(Object... p) throws Exception {
        Utils.CheckNullParameters("FromBase64", p); // NON-NLS
        Utils.CheckIncorrectParamRange("FromBase64", p, 1, 2); // NON-NLS
        String input = StringUtils.SafeToString(p[0]);
        // The Base64 text is turned into bytes with the default charset before decoding. The
        // optional encoding applies only to the decoded bytes.
        byte[] decodedBytes = Base64.decode(input.getBytes(), Base64.NO_WRAP);
        if (p.length >= 2) {
            String encoding = StringUtils.SafeToString(p[1]);
            return new String(decodedBytes, encoding); // throws exception if does not support
        }
        return new String(decodedBytes);
    }

    @Override
    public Object GetPropertyManager(String name, Object[] parameters) throws XoneScriptException {
        // No property managers: this object exposes only its two functions.
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "Encoder"; // NON-NLS
    }

    @Override
    public IRuntimeScope getScope() {
        // Unlike DeviceInfo, which asks its runtime for the current scope, this object reports no
        // scope.
        return null;
    }
}
