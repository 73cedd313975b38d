/*
 * Wraps an Android BluetoothDevice for both scripting engines. For JavaScript, each ScriptAllowed
 * getter becomes a function property when the object is built. For VBScript, the four read-only
 * properties are found in a static type-info table, read through Invoke, and reached through a
 * property manager created for each access. Every value is read from the wrapped device at the
 * time of the call.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothDevice;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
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
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

@ScriptAllowed
public class BluetoothDeviceScript extends BaseFunction implements IRuntimeObject {
    /**
     * Built once with the keys "name", "macaddress", "bondstate" and "deviceclass", stored
     * lowercased. Because GetTypeInfo lowercases the name it looks up, lookups ignore case.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection
            .SafeGetAnnotatedMethods(BluetoothDeviceScript.class, ScriptAllowed.class);

    private IXoneApp appData;
    private BluetoothDevice device;

    public BluetoothDeviceScript(IXoneApp appData, BluetoothDevice device) {
        this.appData = appData;
        this.device = device;
        addJavascriptFunctions();
    }

    /**
     * Every entry is registered as a property, none as a method, which matches Invoke accepting
     * only property reads.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> retval = new Hashtable<>();
        XoneVBSTypeInfoHolder info = new XoneVBSTypeInfoHolder("name", RuntimeTypeInfoType.RTTI_PROPERTY);
        retval.put(info.getName().toLowerCase(Locale.US), info);
        info = new XoneVBSTypeInfoHolder("macaddress", RuntimeTypeInfoType.RTTI_PROPERTY);
        retval.put(info.getName().toLowerCase(Locale.US), info);
        info = new XoneVBSTypeInfoHolder("bondstate", RuntimeTypeInfoType.RTTI_PROPERTY);
        retval.put(info.getName().toLowerCase(Locale.US), info);
        info = new XoneVBSTypeInfoHolder("deviceclass", RuntimeTypeInfoType.RTTI_PROPERTY);
        retval.put(info.getName().toLowerCase(Locale.US), info);
        return retval;
    }

    /**
     * Adds one function property per annotated getter, so a script calls device.getMacAddress() to
     * reach getMacAddress through RuntimeObjectTools.invokeJsMethod.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;
        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj,
                                   Object[] args) {
                    return RuntimeObjectTools
                            .invokeJsMethod(BluetoothDeviceScript.this, method, args);

                }
            });
        }
    }

    @Override
    public String getName() {
        return BluetoothDeviceScript.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope() {
        return ((IScriptRuntime) appData).getCurrentScope();
    }

    /**
     * Only an lcid of 2 reaches the property lookup. An lcid of 0, of 1, or of any other value
     * throws with a different Spanish message. Names are compared in lowercase, so
     * Invoke("MacAddress", 2, p) returns getMacAddress(), while an unknown name throws "no
     * implementada".
     */
    @Override
    public Object Invoke(String s, int lcid, Object[] p) throws Exception {
        String name = s.toLowerCase();
        if (lcid == 0)
            throw new Exception(getName() + ": Función " + s + " no implementada.");
        if (lcid == 1)
            throw new Exception(getName() + ": Las propiedades son de sólo lectura.");
        if (lcid != 2)
            throw new Exception(getName() + ": La propiedad " + s + " es de sólo lectura.");
        if (name.compareTo("name") == 0) {
            return getDeviceName();
        } else if (name.compareTo("macaddress") == 0) {
            return getMacAddress();
        } else if (name.compareTo("bondstate") == 0) {
            return getBondState();
        } else if (name.compareTo("deviceclass") == 0) {
            return getDeviceClass();
        } else {
            throw new Exception(getName() + ": Propiedad " + s + " no implementada.");
        }
    }

    /**
     * Returns null for names that are not in the table.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String key = name.toLowerCase();
        if (lstTypeInfoList.containsKey(key)) {
            return lstTypeInfoList.get(key);
        }

        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] methodParams)
            throws XoneScriptException {
        XoneVBSPropertyManager pm = new XoneVBSPropertyManager(name,
                this, (IScriptRuntime) appData, GetTypeInfo(name));
        pm.setParameters(methodParams);
        return pm;
    }

    @ScriptAllowed
    public String getDeviceName() {
        return device.getName();
    }

    @ScriptAllowed
    public String getMacAddress() {
        return device.getAddress();
    }

    /**
     * Maps the three platform bond constants to "none", "bonding" and "bonded". Any other value
     * throws IllegalStateException.
     */
    @ScriptAllowed
    public String getBondState() {
        int state = device.getBondState();
        switch (state) {
            case BluetoothDevice.BOND_NONE:
                return "none";
            case BluetoothDevice.BOND_BONDING:
                return "bonding";
            case BluetoothDevice.BOND_BONDED:
                return "bonded";
            default:
                throw new IllegalStateException("Unknown bond state " + state);
        }
    }

    @ScriptAllowed
    public int getDeviceClass() {
        return device.getBluetoothClass().getDeviceClass();
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }
}
