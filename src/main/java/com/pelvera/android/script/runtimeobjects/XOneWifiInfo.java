/*
 * Presents a snapshot of an Android WifiInfo to scripts as read-only values: BSSID, frequency,
 * hidden flag, IPv4 address text, link speed, signal level and SSID. As in XOneWifiConfiguration,
 * scripts call the getters through Invoke by lowercased name or through JavaScript properties
 * built from the annotated methods. Each getter reads the wrapped WifiInfo at call time. None of
 * the getters changes it, and nothing in this class replaces it after construction.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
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
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

/**
 * Description: Android API to access the WIFI settings
 * XOneWifiInfo
 */

@ScriptAllowed
public class XOneWifiInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Shared across instances and built at class load; GetTypeInfo answers from it.
     */
    private static final Hashtable<java.lang.String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Each listed Method becomes a JavaScript property on every instance in
     * addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneWifiInfo.class, ScriptAllowed.class);

    private final WifiInfo wifiInfo;
    private final Context context;

    /**
     * This function is called when the object is instantiated via javascript
     */
    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Casts the application context to IXoneAndroidApp to get the app data, so this fails with
        // a ClassCastException when the application does not implement it. The new wrapper shares
        // this instance's WifiInfo, and the arguments are ignored.
        return new XOneWifiInfo(this.context, ((IXoneAndroidApp) this.context).appData(), wifiInfo);
    }

    /**
     * The app argument is not stored; only the application context and the WifiInfo are kept.
     */
    public XOneWifiInfo(final Context context, final IXoneApp app, final WifiInfo wifiInfo) {
        super();
        this.context = context.getApplicationContext();
        this.wifiInfo = wifiInfo;
        addJavascriptFunctions();
    }

    private static Hashtable<java.lang.String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<java.lang.String, IRuntimeTypeInfo> result = new Hashtable<>();
        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("GetBssid", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetFrequency", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetHiddenSsid", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetIpAddress", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetLinkSpeed", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetRssi", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetSsid", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        return result;
    }

    private void addJavascriptFunctions() {
        // Without annotated methods, the object is reachable only through Invoke.
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            // Each property is named after its Java method and forwards its arguments to that
            // method on this wrapper through RuntimeObjectTools.invokeJsMethod.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(final org.mozilla.javascript.Context context, Scriptable scope,
                                   Scriptable thisObj, final Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(XOneWifiInfo.this, method, args);
                }
            });
        }
    }

    /**
     * Dispatches a script call by its case-insensitive member name.
     */
    @Override
	public Object Invoke(final java.lang.String name, final int invokeType, final Object[] params) {
        // Locale.US lowercasing lets "GetRSSI" and "getrssi" select the same branch on any device
        // locale.
        String sWhat = name.toLowerCase(Locale.US);

        if (sWhat.equals("getbssid")) {
            return getBssid();
        } else if (sWhat.equals("getfrequency")) {
            return getFrequency();
        } else if (sWhat.equals("gethiddenssid")) {
            return getHiddenSsid();
        } else if (sWhat.equals("getipaddress")) {
            return getIpAddress();
        } else if (sWhat.equals("getlinkspeed")) {
            return getLinkSpeed();
        } else if (sWhat.equals("getrssi")) {
            return getRssi();
        } else if (sWhat.equals("getssid")) {
            return getSsid();
        } else {
            // Names outside the seven getters throw, with the message prefixed by getName.
            throw new UnsupportedOperationException(getName() + ": Función/método/propiedad " + name + " no implementada.");
        }
    }

    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public String getBssid() {
        return wifiInfo.getBSSID();
    }

    @ScriptAllowed
    public int getFrequency() {
        // WifiInfo.getFrequency exists only from API 21, so older devices get 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return 0;
        return wifiInfo.getFrequency();
    }

    @ScriptAllowed
    public boolean getHiddenSsid() {
        return wifiInfo.getHiddenSSID();
    }

    @ScriptAllowed
    public String getIpAddress() {
        int ip = wifiInfo.getIpAddress();
        byte[] byteIp;

        // On a little-endian device the int is byte-reversed, so that 0x0A01A8C0 becomes
        // 0xC0A8010A and its bytes run C0 A8 01 0A, most significant first.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }
        byteIp = BigInteger.valueOf(ip).toByteArray();

        try {
            return InetAddress.getByAddress(byteIp).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @ScriptAllowed
    public int getLinkSpeed() {
        return wifiInfo.getLinkSpeed();
    }

    @ScriptAllowed
    public int getRssi() {
        // Reports a signal level from 0 to 99, computed from the dBm RSSI, rather than the raw
        // RSSI itself.
        return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
    }

    @ScriptAllowed
    public String getSsid() {
        // Strips the quotes that may surround the reported SSID before returning it.
        return XOneWifiManager.removeQuotes(wifiInfo.getSSID());
    }

    @Override
    public String getName() {
        return "WifiInfo";
    }

    @Override
    public java.lang.Object GetPropertyManager(java.lang.String name, Object[] params) {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(final java.lang.String name) {
        java.lang.String sWhat = name.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sWhat)) {
            return lstTypeInfoList.get(sWhat);
        }
        return null;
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
