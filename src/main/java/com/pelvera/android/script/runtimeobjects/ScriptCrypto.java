package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeArrayBufferView;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

/**
 * The script "crypto" object: like the browser's crypto, it fills typed arrays with
 * cryptographically strong random values, for scripts and libraries that expect that object.
 */
@ScriptAllowed
public class ScriptCrypto extends BaseFunction implements IRuntimeObject {
    /**
     * Keyed by the lowercased name, so GetTypeInfo("GetRandomValues") and
     * GetTypeInfo("getrandomvalues") find the same entry.
     */
    private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Looked up once for the class; each instance turns these methods into script functions in
     * addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptCrypto.class, ScriptAllowed.class);
    private final SecureRandom secureRandom = new SecureRandom();

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a function gives a new instance, with its own SecureRandom.
        return new ScriptCrypto();
    }

    public ScriptCrypto() {
        addJavascriptFunctions();
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> hashtable = new Hashtable<>();

        XoneVBSTypeInfoHolder xteGetRandomValues = new XoneVBSTypeInfoHolder("GetRandomValues", RuntimeTypeInfoType.RTTI_FUNCTION); // NON-NLS
        xteGetRandomValues.AddParam("typedArray", RuntimeParameterType.RTTI_PARAM_OBJECT, false); // NON-NLS
        hashtable.put(xteGetRandomValues.getName().toLowerCase(Locale.US), xteGetRandomValues);

        return hashtable;
    }

    private void addJavascriptFunctions() {
        // With no annotated methods found, the object has no script functions, but Invoke still
        // works.
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            // Each annotated method becomes a property of the same Java name, and the script's
            // arguments are passed on as they come.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(ScriptCrypto.this, method, args);
                }
            });
        }
    }

    @Override
    public Object Invoke(String name, int calltype, Object[] parameters) {
        // Locale.US keeps the lowercasing the same on every device locale, so "GETRANDOMVALUES"
        // always matches.
        String lowercaseName = name.toLowerCase(Locale.US);

        if (lowercaseName.equals("getrandomvalues")) { // NON-NLS
            return getRandomValues(parameters);
        }

        throw new UnsupportedOperationException(getName() + ": " + name + " not implemented");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String lowercaseName = name.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(lowercaseName))
            return lstTypeInfoList.get(lowercaseName);
        return null;
    }

    /**
     * Overwrites every byte of the typed array (Int8Array, Uint8Array, Uint32Array...) with
     * random ones and returns the same array, as crypto.getRandomValues does in a browser.
     */
    @ScriptAllowed
    public Object getRandomValues(Object... p) {
        // Null arguments and any count but exactly one are rejected before the type check.
        Utils.CheckNullParameters("GetRandomValues", p); // NON-NLS
        Utils.CheckIncorrectParamCount("GetRandomValues", p, 1); // NON-NLS

        if (!(p[0] instanceof NativeArrayBufferView))
            throw new IllegalArgumentException("GetRandomValues(): Argument must be a typed array"); // NON-NLS

        NativeArrayBufferView typedArray = (NativeArrayBufferView) p[0];
        // Byte length, not element count: a Uint32Array of 4 elements gets 16 random bytes, and an
        // empty array gets none.
        byte[] aRandom = new byte[typedArray.getByteLength()];
        secureRandom.nextBytes(aRandom);
        // The view may start partway into its buffer, so the bytes go in at its byte offset; the
        // rest of the buffer is left as it was.
        System.arraycopy(aRandom, 0, typedArray.getBuffer().getBuffer(), typedArray.getByteOffset(), aRandom.length);

        return typedArray;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] parameters) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "Crypto"; // NON-NLS
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
