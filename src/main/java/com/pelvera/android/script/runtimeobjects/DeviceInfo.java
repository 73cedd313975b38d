/*
 * Exposes read-only device readings (battery charge, temperature and voltage, network byte
 * counters, mobile signal strength and network type) to scripts in two ways. Host calls arrive
 * through Invoke, which sends property reads to GetProperty. GetProperty matches the name
 * case-insensitively and calls the matching getter, while writes and any other call type throw.
 * For JavaScript, the constructor binds each method that WrapReflection.SafeGetAnnotatedMethods
 * returns for ScriptAllowed as a Rhino function property that forwards to
 * RuntimeObjectTools.invokeJsMethod. Each getter queries the system again on every call, so no
 * reading is kept between calls.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.IntentUtils;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.FROYO)
public class DeviceInfo extends BaseFunction implements IRuntimeObject {

    /**
     * Collected once when the class loads and shared by every instance. addJavascriptFunctions
     * walks this list to build the JavaScript bindings.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(DeviceInfo.class, ScriptAllowed.class);
    /**
     * Per-instance table from property name to type info, keyed by the exact-case names built in
     * createTypeInfoData.
     */
    private java.util.Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
    private Context context;
    private IScriptRuntime scriptRuntime;

    @Override
    public String getDefaultMethod() {
        return null;
    }

    public DeviceInfo(Context context, IScriptRuntime scriptRuntime) {
        // Only the application context is kept, not the context passed in, and every system query
        // in this class goes through it.
        this.context = context.getApplicationContext();
        lstTypeInfoList = createTypeInfoData();
        this.scriptRuntime = scriptRuntime;
        // Bindings are installed after the fields are set. They capture this instance and later
        // run its getters with these fields.
        addJavascriptFunctions();
    }

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // A script that calls the object as a function gets a new DeviceInfo sharing the same
        // application context and runtime, not this instance.
        return new DeviceInfo(context, scriptRuntime);
    }

    /**
     * Builds twelve entries, each of kind RTTI_PROPERTY and keyed by its exact name. These are the
     * same twelve names GetProperty handles.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> list = new Hashtable<>();
        XoneVBSTypeInfoHolder xteBatteryLevelPercentage = new XoneVBSTypeInfoHolder("BatteryLevelPercentage", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteBatteryLevelPercentage.getName(), xteBatteryLevelPercentage);
        XoneVBSTypeInfoHolder xteBatteryLevel = new XoneVBSTypeInfoHolder("BatteryLevel", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteBatteryLevel.getName(), xteBatteryLevel);
        XoneVBSTypeInfoHolder xteBatteryMaxLevel = new XoneVBSTypeInfoHolder("BatteryMaxLevel", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteBatteryMaxLevel.getName(), xteBatteryMaxLevel);
        XoneVBSTypeInfoHolder xteBatteryScale = new XoneVBSTypeInfoHolder("BatteryScale", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteBatteryScale.getName(), xteBatteryScale);
        XoneVBSTypeInfoHolder xteBatteryTemperature = new XoneVBSTypeInfoHolder("BatteryTemperature", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteBatteryTemperature.getName(), xteBatteryTemperature);
        XoneVBSTypeInfoHolder xteBatteryVoltage = new XoneVBSTypeInfoHolder("BatteryVoltage", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteBatteryVoltage.getName(), xteBatteryVoltage);
        XoneVBSTypeInfoHolder xteTxBytes = new XoneVBSTypeInfoHolder("TxBytes", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteTxBytes.getName(), xteTxBytes);
        XoneVBSTypeInfoHolder xteRxBytes = new XoneVBSTypeInfoHolder("RxBytes", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteRxBytes.getName(), xteRxBytes);
        XoneVBSTypeInfoHolder xteThisApplicationTxBytes = new XoneVBSTypeInfoHolder("ThisApplicationTxBytes", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteThisApplicationTxBytes.getName(), xteThisApplicationTxBytes);
        XoneVBSTypeInfoHolder xteThisApplicationRxBytes = new XoneVBSTypeInfoHolder("ThisApplicationRxBytes", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteThisApplicationRxBytes.getName(), xteThisApplicationRxBytes);
        XoneVBSTypeInfoHolder xteMobileNetworkSignalStrength = new XoneVBSTypeInfoHolder("MobileNetworkSignalStrength", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteMobileNetworkSignalStrength.getName(), xteMobileNetworkSignalStrength);
        XoneVBSTypeInfoHolder xteConnectedMobileNetworkType = new XoneVBSTypeInfoHolder("ConnectedMobileNetworkType", RuntimeTypeInfoType.RTTI_PROPERTY);
        list.put(xteConnectedMobileNetworkType.getName(), xteConnectedMobileNetworkType);
        return list;
    }

    private void addJavascriptFunctions() {
        // When no annotated methods were found, no JavaScript properties are added.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for (final Method method : lstScriptAllowedMethods) {
            // Each binding is a property named after the Java method. For example, a script
            // calling getBatteryLevel() reaches invokeJsMethod with this instance, that Method and
            // the script's arguments.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(DeviceInfo.this, method, args);
                }
            });
        }
    }

    @Override
    public String getName() {
        return DeviceInfo.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope() {
        // Resolved from the runtime on each call, so it reflects whichever scope is current at
        // that moment.
        return scriptRuntime.getCurrentScope();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String functionName) {
        // Unlike GetProperty, this lookup is case-sensitive: "BatteryLevel" finds an entry, while
        // "batterylevel" returns null.
        if (lstTypeInfoList.containsKey(functionName))
            return lstTypeInfoList.get(functionName);
        return null;
    }

    @Override
    public Object Invoke(String name, int invokeType, Object[] args) {
        // 2 = property read, 1 = property write
        if (invokeType == 2)
            return GetProperty(name);
        // SetProperty always throws UnsupportedOperationException, so a write reaches the caller
        // as that exception.
        if (invokeType == 1) {
            SetProperty(name, args);
            return null;
        }
        // Any invokeType other than 1 or 2 lands here.
        throw new UnsupportedOperationException(getName() + ": Operación no permitida");
    }

    @Override
    public Object GetPropertyManager(String propertyName, Object[] parameters) {
        IRuntimeTypeInfo typeInfo = GetTypeInfo(propertyName);
        // typeInfo is null for names that are not in the table, and the manager is still built
        // with it.
        XoneVBSPropertyManager propManager = new XoneVBSPropertyManager(propertyName, this, scriptRuntime, typeInfo);
        propManager.setParameters(parameters);
        return propManager;
    }

    /**
     * Compares names case-insensitively in a fixed order and returns the first match. An unknown
     * name throws IllegalArgumentException.
     */
    private Object GetProperty(String propertyName) {

        if (propertyName.compareToIgnoreCase("BatteryLevelPercentage") == 0)
            return getBatteryLevelPercentage();
        if (propertyName.compareToIgnoreCase("BatteryLevel") == 0)
            return getBatteryLevel();
        if (propertyName.compareToIgnoreCase("BatteryMaxLevel") == 0)
            return getBatteryMaxLevel();
        // BatteryScale reads the same EXTRA_SCALE value as BatteryMaxLevel.
        if (propertyName.compareToIgnoreCase("BatteryScale") == 0)
            return getBatteryMaxLevel();
        if (propertyName.compareToIgnoreCase("BatteryTemperature") == 0)
            return getBatteryTemperature();
        if (propertyName.compareToIgnoreCase("BatteryVoltage") == 0)
            return getBatteryVoltage();
        if (propertyName.compareToIgnoreCase("TxBytes") == 0)
            return getTxBytes();
        if (propertyName.compareToIgnoreCase("RxBytes") == 0)
            return getRxBytes();
        if (propertyName.compareToIgnoreCase("ThisApplicationTxBytes") == 0)
            return getThisApplicationTxBytes();
        if (propertyName.compareToIgnoreCase("ThisApplicationRxBytes") == 0)
            return getThisApplicationRxBytes();
        if (propertyName.compareToIgnoreCase("MobileNetworkSignalStrength") == 0)
            return getMobileNetworkSignalStrength();
        if (propertyName.compareToIgnoreCase("ConnectedMobileNetworkType") == 0)
            return getConnectedMobileNetworkType();

        throw new IllegalArgumentException(getName() + ": Propiedad " + propertyName + " no implementada.");
    }

    private void SetProperty(String propertyName, Object[] values) {
        // Every property of this object is read-only, so any write ends here.
        throw new UnsupportedOperationException(getName() + ": " + "Operation not implemented.");
    }

    @ScriptAllowed
    public int getBatteryLevelPercentage() {
        // With a null receiver nothing is registered. The call only returns the last sticky
        // ACTION_BATTERY_CHANGED broadcast, so each call gets a current battery snapshot and
        // nothing needs unregistering.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Integer arithmetic, multiplying before dividing, with 0 and 100 passed as the defaults.
        // For example, level 45 with scale 100 gives 45, level 150 with scale 200 gives 75, and
        // level 1 with scale 3 gives 33.
        return IntentUtils.SafeGetInteger(intent, BatteryManager.EXTRA_LEVEL, 0) * 100
                / IntentUtils.SafeGetInteger(intent, BatteryManager.EXTRA_SCALE, 100);
    }

    @ScriptAllowed
    public int getBatteryLevel() {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Raw level, in the units given by EXTRA_SCALE rather than as a percentage.
        return IntentUtils.SafeGetInteger(intent, BatteryManager.EXTRA_LEVEL, 0);
    }

    @ScriptAllowed
    public int getBatteryMaxLevel() {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The default of 100 matches the default divisor used in getBatteryLevelPercentage.
        return IntentUtils.SafeGetInteger(intent, BatteryManager.EXTRA_SCALE, 100);
    }

    @ScriptAllowed
    public float getBatteryTemperature() {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 315 becomes 31.5. A reading of 0
        // returns 0.
        int temperature = IntentUtils.SafeGetInteger(intent, BatteryManager.EXTRA_TEMPERATURE, 0);
        return (temperature == 0) ? 0 : (temperature / 10f);
    }

    @ScriptAllowed
    public float getBatteryVoltage() {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_VOLTAGE is in millivolts, so 3850 becomes 3.85 volts.
        int voltage = IntentUtils.SafeGetInteger(intent, BatteryManager.EXTRA_VOLTAGE, 0);
        return (voltage == 0) ? 0 : (voltage / 1000f);
    }

    @ScriptAllowed
    public long getTxBytes() {
        // Device-wide TrafficStats counter since boot. It can be TrafficStats.UNSUPPORTED where
        // the platform does not track it.
        return TrafficStats.getTotalTxBytes();
    }

    @ScriptAllowed
    public long getRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    @ScriptAllowed
    public long getThisApplicationTxBytes() {
        // Counts only the traffic attributed to this app's uid, which is taken from the
        // application info.
        return TrafficStats.getUidTxBytes(context.getApplicationInfo().uid);
    }

    @ScriptAllowed
    public long getThisApplicationRxBytes() {
        return TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
    }

    @ScriptAllowed
    public int getMobileNetworkSignalStrength() {
        // getAllCellInfo arrived in API 17, so older devices report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            return 0;

        TelephonyManager telephonyManager = getTelephonyManager();
        List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();

        if (cellInfos != null && cellInfos.size() > 0) {
            CellSignalStrength signalStrength;
            // Only the first cell in the list is read, so when several cells are reported, the
            // list order decides which one is measured.
            CellInfo cellInfo = cellInfos.get(0);
            // CellInfoWcdma exists from API 18, which is why only that branch checks the version.
            // Any other cell type leaves signalStrength null and the method returns 0.
            if (cellInfo instanceof CellInfoGsm)
                signalStrength = ((CellInfoGsm)cellInfo).getCellSignalStrength();
            else if (cellInfo instanceof CellInfoLte)
                signalStrength = ((CellInfoLte)cellInfo).getCellSignalStrength();
            else if (cellInfo instanceof CellInfoCdma)
                signalStrength = ((CellInfoCdma)cellInfo).getCellSignalStrength();
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma)
                signalStrength = ((CellInfoWcdma)cellInfo).getCellSignalStrength();
            else
                signalStrength = null;

            if (signalStrength == null)
                return 0;

            // Value in dBm as reported for that cell. A result of 0 from this method means no
            // reading was available.
            return signalStrength.getDbm();
        }

        return 0;
    }

    @ScriptAllowed
    public String getConnectedMobileNetworkType() {
        TelephonyManager telephonyManager = getTelephonyManager();
        // Maps the raw network type to a lowercase label. Case order does not matter in a Java
        // switch, so the default placed before 16, 17 and 18 still leaves those values mapped to
        // gsm, td_scdma and iwlan.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xrtt";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "cdma";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "edge";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "ehrpd";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "evdo0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "evdoa";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "evdob";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "gprs";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "hsdpa";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "hspa";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "hspap";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "hsupa";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "iden";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "lte";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "umts";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return "unknown";
            case 16:
                return "gsm";
            case 17:
                return "td_scdma";
            case 18:
                return "iwlan";
        }
    }

    /**
     * Neither in the type-info table nor handled by GetProperty, so this is reachable only through
     * its JavaScript binding.
     */
    @ScriptAllowed
    public String getMobileNetworkState() {
        // getServiceState needs API 26, so earlier versions report unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return "unknown";

        TelephonyManager telephonyManager = getTelephonyManager();
        switch (telephonyManager.getServiceState().getState()) {
            case ServiceState.STATE_EMERGENCY_ONLY:
                return "emergency_only";
            case ServiceState.STATE_IN_SERVICE:
                return "in_service";
            case ServiceState.STATE_OUT_OF_SERVICE:
                return "out_of_service";
            case ServiceState.STATE_POWER_OFF:
                return "power_off";
            default:
                return "unknown";
        }
    }

    private TelephonyManager getTelephonyManager() {
        Object service = context.getSystemService(Context.TELEPHONY_SERVICE);
        if (service instanceof TelephonyManager)
            return (TelephonyManager)service;
        // A null or unexpected service object becomes a NullPointerException, so each telephony
        // getter fails with this error instead of returning a default.
        throw new NullPointerException("Cannot obtain TelephonyManager service instance");
    }
}
