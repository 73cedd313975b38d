/*
 * Exposes an Android Bundle to two script runtimes. Rhino JavaScript reads and writes keys through
 * get and put, and the VBScript-style runtime uses Invoke, GetTypeInfo and GetPropertyManager.
 * wrap sets the backing Bundle, creating an empty one for null, and records a lowercased property
 * type-info entry for each key present at that moment. JavaScript access matches keys by exact
 * case, while Invoke matches them case-insensitively. Calling the object as a function builds a
 * new wrapper around the Bundle passed, or around the Bundle of the wrapper passed, so both
 * wrappers share one Bundle.
 */
package com.pelvera.android.javascript;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.JsonUtils;

public class ScriptBundleWrapper extends BaseFunction implements IRuntimeObject {

    private final static String NAME = "ScriptBundleWrapper";
    /**
     * Backing store for every property; wrap never leaves it null.
     */
    private @Nullable Bundle bundle;
    /**
     * Maps each lowercased key to its property type info and is rebuilt by each wrap; keys added
     * later through put or Invoke are not entered here.
     */
    private Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = null;

    public ScriptBundleWrapper(@Nullable Bundle bundle) {
        wrap(bundle);
    }


    public ScriptBundleWrapper(@Nullable ScriptBundleWrapper wrapper) {
        wrap(wrapper);
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // No argument, or an argument that is neither a Bundle nor a wrapper, yields a wrapper
        // over a fresh empty Bundle.
        if ((args != null && args.length > 0)) {
            if (args[0] instanceof Bundle) {
                return new ScriptBundleWrapper((Bundle) args[0]);
            } else if (args[0] instanceof ScriptBundleWrapper) {
                return new ScriptBundleWrapper((ScriptBundleWrapper) args[0]);
            }
        }
        return new ScriptBundleWrapper((Bundle) null);
    }

    public void wrap(@Nullable ScriptBundleWrapper wrapper) {
        if (wrapper == null) {
            wrap((Bundle) null);
        } else {
            // Reuses the other wrapper's Bundle instance rather than copying it, so writes through
            // either wrapper show in both.
            wrap(wrapper.getBundle());
        }
    }

    public void wrap(@Nullable Bundle bundle) {
        if (bundle == null)
            bundle = new Bundle();

        // A new table replaces the old one, so type info from a previously wrapped Bundle is
        // dropped.
        lstTypeInfoList = new Hashtable<>();
        this.bundle = bundle;

        //Precalculate TypeInfo for each property
        for (String key : bundle.keySet()) {
            // Locale.US keeps lowercasing the same whatever the device locale, matching the
            // lowercasing done in GetTypeInfo and Invoke.
            XoneVBSTypeInfoHolder rtti = new XoneVBSTypeInfoHolder(key.toLowerCase(Locale.US), RuntimeTypeInfoType.RTTI_PROPERTY);
            lstTypeInfoList.put(rtti.getName(), rtti);
        }
    }

    @Override
    public String getClassName() {
        return NAME;
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
        return toString();
    }

    @Override
    public void put(String index, Scriptable start, Object value) {
        // Checks run in order, so a String is stored with putString before the broader
        // CharSequence branch is reached, and a wrapper is stored as its underlying Bundle.
        if (value instanceof String) {
            bundle.putString(index, (String) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence(index, (CharSequence) value);
        } else if (value instanceof Double) {
            bundle.putDouble(index, (Double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(index, (Float) value);
        } else if (value instanceof Integer) {
            bundle.putInt(index, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(index, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(index, (Boolean) value);
        } else if (value instanceof ScriptBundleWrapper) {
            bundle.putBundle(index, ((ScriptBundleWrapper) value).getBundle());
        } else if (value instanceof NativeArray) {
            //convert NativeArray to Java Array and store it on the bundle
            NativeArray na = ((NativeArray) value);

            Object arrVal = null;
            // The element type comes from the first non-null element; for [null, 2.5] that is a
            // Double, so the whole array goes through toJavaDoubleArray.
            if (na.size() > 0) {
                for (int i = 0; i < na.size(); i++) {
                    arrVal = na.get(i);
                    if (arrVal != null) {
                        break;
                    }
                }
            } else {
                //Defaults to string array
                bundle.putStringArray(index, new String[0]);
                return;
            }

            // If every element is null, or the first non-null one matches none of these types, no
            // key is written.
            if (arrVal instanceof CharSequence) {
                bundle.putStringArray(index, TypeConverter.toJava(na, String[].class));
            } else if (arrVal instanceof Double) {
                bundle.putDoubleArray(index, TypeConverter.toJavaDoubleArray(na));
            } else if (arrVal instanceof Float) {
                bundle.putFloatArray(index, TypeConverter.toJavaFloatArray(na));
            } else if (arrVal instanceof Integer) {
                bundle.putIntArray(index, TypeConverter.toJavaIntArray(na));
            } else if (arrVal instanceof Boolean) {
                bundle.putBooleanArray(index, TypeConverter.toJavaBooleanArray(na));
            } else if (arrVal instanceof Bundle || arrVal instanceof ScriptBundleWrapper) {
                bundle.putParcelableArray(index, TypeConverter.toJavaBundleArray(na));
            }
        } else if (bundle != null) {
            //If others, store it as Serializable on bundle
            bundle.putSerializable(index, (Serializable) value);
        } else
            super.put(index, start, value);
    }

    @Override
    public Object get(String name, Scriptable start) {

        // Exact-case lookup: a key stored as UserName is found here only by that name, unlike in
        // Invoke.
        if (bundle != null && bundle.containsKey(name))
            return bundle.get(name);

        if (!TextUtils.isEmpty(name)) {
            // toString is answered only when no Bundle key has that name. The returned function
            // renders the Bundle as JSON when it is called, so later writes are included.
            if (name.equals("toString")) {
                return new BaseFunction() {
                    @Override
                    public String call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        return JsonUtils.fromBundle(bundle).toString();
                    }
                };
            }
        }

        return super.get(name, start);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Object Invoke(String strFunction, int nType, Object[] parameters) throws Exception {
        String lowFunction = strFunction.toLowerCase(Locale.US);
        // nType 2 reads and 1 writes; any other value throws UnsupportedOperationException.
        switch (nType) {
            case 2: {
                // Property get
                if (bundle == null)
                    return null;

                // Returns the value of the first key, in keySet iteration order, whose lowercase
                // form equals the requested name; no match gives null.
                for (String key : bundle.keySet()) {
                    if (key.toLowerCase(Locale.US).compareTo(lowFunction) == 0 &&
                            bundle.containsKey(key))
                        return bundle.get(key);
                }

                return null;
            }
            case 1: {
                // Property set
                if (bundle == null)
                    bundle = new Bundle();
                Set<String> keys = bundle.keySet();
                Object oValue = parameters[0];

                //By default, names are lowercase, so we need to assure it.
                String originalKey = null;
                // Enforce case insensitive
                for (String key : keys) {
                    // There is no break, so when several keys differ only by case the last one
                    // iterated wins; with an existing key UserName, setting username writes to
                    // UserName.
                    if (key.toLowerCase(Locale.US).compareTo(lowFunction) == 0) {
                        originalKey = key;
                    }
                }

                // With no match, the name is used exactly as the caller passed it, keeping its
                // case.
                if (TextUtils.isEmpty(originalKey))
                    originalKey = strFunction;

                // Only String and Integer values are stored; any other value is ignored and the
                // call still returns null.
                if (oValue instanceof String) {
                    bundle.putString(originalKey, (String) parameters[0]);
                } else if (oValue instanceof Integer) {
                    bundle.putInt(originalKey, (Integer) parameters[0]);
                }

                return null;
            }
            default:
                throw new UnsupportedOperationException(
                        strFunction + "(): Unsupported invoke type " + nType);
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String strElement) {
        String lowFunction = strElement.toLowerCase(Locale.US);

        // Lookup is by lowercased name, so any casing of a key present at wrap time finds its
        // entry; other names return null.
        if (lstTypeInfoList.containsKey(lowFunction)) {
            return lstTypeInfoList.get(lowFunction);
        }

        return null;
    }

    @Override
    public Object GetPropertyManager(String strName, Object[] parameters)
            throws XoneScriptException {

        // Each call builds a new property manager bound to this wrapper, using the type info from
        // GetTypeInfo, which may be null.
        XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(strName, this, null,
                GetTypeInfo(strName));
        propertyManager.setParameters(parameters);
        return propertyManager;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }
}
