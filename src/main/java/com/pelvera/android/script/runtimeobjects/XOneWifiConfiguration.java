/*
 * Wraps an Android WifiConfiguration for the script runtime and exposes getters and chainable
 * setters for BSSID, SSID, the hidden flag, the security type and the password. Scripts reach the
 * same methods in two ways: through Invoke, which matches lowercased names, and through JavaScript
 * properties that addJavascriptFunctions installs for each method the reflection helper returns.
 * The security type is held only as bits in the configuration's allowed* bit sets.
 * GetNetworkSecurity and SetPassword read those bits back through the is*Network helpers, so
 * SetPassword needs SetNetworkSecurity, or construction from a ScanResult, to have run first.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import androidx.annotation.NonNull;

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

/**
 * Description: Android API to access the WIFI settings
 */
@ScriptAllowed
public class XOneWifiConfiguration extends BaseFunction implements IRuntimeObject {
    /**
     * Built once at class load and shared by all instances; keys are the lowercased member names
     * that GetTypeInfo looks up.
     */
    private static final Hashtable<java.lang.String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Also built once per class; addJavascriptFunctions turns each listed Method into a JavaScript
     * property on every new instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneWifiConfiguration.class, ScriptAllowed.class);

    private final WifiConfiguration wifiConfiguration;
    /**
     * Holds the application context, never the context passed to the constructor.
     */
    private final Context context;
    /**
     * Kept only so that call can pass it on to the instances it creates.
     */
    private final IXoneApp app;

    /**
     * This function is called when the object is instantiated via javascript
     */
    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Each script-side construction gets a fresh wrapper around an empty WifiConfiguration;
        // the arguments are ignored.
        return new XOneWifiConfiguration(this.context, app);
    }

    public XOneWifiConfiguration(final Context context, final IXoneApp app) {
        this(context, app, new WifiConfiguration());
    }

    public XOneWifiConfiguration(final @NonNull Context context, @NonNull final IXoneApp app,
                                 final @NonNull WifiConfiguration wifiConfiguration) {
        super();
        this.context = context.getApplicationContext();
        this.app = app;
        // Kept by reference, so every setter mutates the caller's WifiConfiguration, and
        // getWrappedObject hands back that same object.
        this.wifiConfiguration = wifiConfiguration;
        addJavascriptFunctions();
    }

    public XOneWifiConfiguration(final @NonNull Context context, @NonNull final IXoneApp app,
                                 final @NonNull ScanResult scanResult) {
        // The scan result is turned into a configuration with its security bits already set, so
        // SetPassword works without calling SetNetworkSecurity first.
        this(context, app, toWifiConfiguration(scanResult));
    }

    private static Hashtable<java.lang.String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<java.lang.String, IRuntimeTypeInfo> result = new Hashtable<>();
        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("GetBssid", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Keys are lowercased with Locale.US, the same way GetTypeInfo lowercases its argument, so
        // lookups match in any device locale.
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetHiddenSsid", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetSsid", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetNetworkSecurity", RuntimeTypeInfoType.RTTI_FUNCTION);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetBssid", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Each setter registers one parameter, in the same position setBssid reads it from,
        // params[0].
        typeInfo.AddParam("bssid", RuntimeParameterType.RTTI_PARAM_STRING, false);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetHiddenSsid", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("hiddenssid", RuntimeParameterType.RTTI_PARAM_BOOLEAN, false);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetSsid", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("ssid", RuntimeParameterType.RTTI_PARAM_STRING, false);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetNetworkSecurity", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("networksecurity", RuntimeParameterType.RTTI_PARAM_STRING, false);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("SetPassword", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("password", RuntimeParameterType.RTTI_PARAM_STRING, false);
        result.put(typeInfo.getName().toLowerCase(Locale.US), typeInfo);

        return result;
    }

    private void addJavascriptFunctions() {
        // With no annotated methods, no properties are added and scripts can only go through
        // Invoke.
        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method method : lstScriptAllowedMethods) {
            // The property name is the Java method name, for example "setSsid", and each anonymous
            // function captures its own final Method, so a JavaScript call forwards its arguments
            // to that method on this wrapper.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(final org.mozilla.javascript.Context context, Scriptable scope,
                                   Scriptable thisObj, final Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(XOneWifiConfiguration.this, method, args);
                }
            });
        }
    }

    /**
     * Dispatches a script call by its case-insensitive member name.
     */
    @Override
    public Object Invoke(final java.lang.String name, final int invokeType, final Object[] params) {
        // Locale.US keeps the match independent of the device locale, so "SetSSID" always becomes
        // "setssid".
        String sWhat = name.toLowerCase(Locale.US);

        if (sWhat.equals("getbssid")) {
            return getBssid();
        } else if (sWhat.equals("gethiddenssid")) {
            return getHiddenSsid();
        } else if (sWhat.equals("getssid")) {
            return getSsid();
        } else if (sWhat.equals("getnetworksecurity")) {
            return getNetworkSecurity();
        } else if (sWhat.equals("setbssid")) {
            // The setters take the whole params array and do their own count and null checks.
            return setBssid(params);
        } else if (sWhat.equals("sethiddenssid")) {
            return setHiddenSsid(params);
        } else if (sWhat.equals("setssid")) {
            return setSsid(params);
        } else if (sWhat.equals("setnetworksecurity")) {
            return setNetworkSecurity(params);
        } else if (sWhat.equals("setpassword")) {
            return setPassword(params);
        } else {
            // Any name not listed above, including names with no type info, ends here.
            throw new UnsupportedOperationException(getName() + ": Función/método/propiedad " + name + " no implementada.");
        }
    }

    @ScriptAllowed
    public String getBssid() {
        return wifiConfiguration.BSSID;
    }

    @ScriptAllowed
    public boolean getHiddenSsid() {
        return wifiConfiguration.hiddenSSID;
    }

    @ScriptAllowed
    public String getSsid() {
        // The SSID is stored as given by setSsid or the scan result; quotes are stripped only on
        // the way out.
        return XOneWifiManager.removeQuotes(wifiConfiguration.SSID);
    }

    @ScriptAllowed
    public String getNetworkSecurity() {
        String networkSecurity;

        // EAP is tested first because EAP configurations also carry both the RSN and WPA protocol
        // bits, so a WPA2 test first would report them as "WPA2". A configuration built from a
        // "[WPA-PSK]" scan gets RSN as well, so it reports "WPA2".
        if (isEapNetwork())
            networkSecurity = "EAP";
        else if (isWpa2Network())
            networkSecurity = "WPA2";
        else if (isWpaNetwork())
            networkSecurity = "WPA";
        else if (isWepNetwork())
            networkSecurity = "WEP";
        else if (isOpenNetwork())
            networkSecurity = "OPEN";
        else
            networkSecurity = "OPEN";

        return networkSecurity;
    }

    /**
     * Sets the BSSID of the access point.
     * Parameters:
     * 1 [Required] The BSSID value
     */
    @ScriptAllowed
    public XOneWifiConfiguration setBssid(final Object... params) {
        Utils.CheckNullParameters("SetBssid", params);
        Utils.CheckIncorrectParamCount("SetBssid", params, 1);
        // A null argument becomes null here, so null and "" both reach the empty check below.
        String result = StringUtils.SafeToString(params[0], null);

        if (TextUtils.isEmpty(result)) {
            // An empty value is reported as a NullPointerException, not an
            // IllegalArgumentException.
            throw new NullPointerException("SetBssid" + "(): Empty BSSID");
        }
        wifiConfiguration.BSSID = result;
        return this;
    }

    @ScriptAllowed
    public XOneWifiConfiguration setHiddenSsid(final Object... params) {
        Utils.CheckNullParameters("SetHiddenSsid", params);
        Utils.CheckIncorrectParamCount("SetHiddenSsid", params, 1);
        // Unlike the string setters, there is no empty-value check; whatever UnsafeParseBoolValue
        // returns is stored.
        boolean result = StringUtils.UnsafeParseBoolValue(params[0]);
        wifiConfiguration.hiddenSSID = result;
        return this;
    }

    /**
     * Sets the Service Set Identifier (SSID) of the access point.
     * Parameters:
     * 1 [Required] The SSID value
     */
    @ScriptAllowed
    public XOneWifiConfiguration setSsid(final Object... params) {
        Utils.CheckNullParameters("SetSsid", params);
        Utils.CheckIncorrectParamCount("SetSsid", params, 1);
        String result = StringUtils.SafeToString(params[0], null);

        if (TextUtils.isEmpty(result)) {
            throw new NullPointerException("SetSsid" + "(): Empty SSID");
        }
        // Stored without added quotes, unlike the keys in setPassword.
        wifiConfiguration.SSID = result;
        return this;
    }

    /**
     * Sets the security of the access point.
     * Parameters:
     * 1 [Required] The network security value ("OPEN", "WEP", "WPA", "WPA2", "EAP",
     * case insensitive)
     */
    @ScriptAllowed
    public XOneWifiConfiguration setNetworkSecurity(final Object... params) {
        Utils.CheckNullParameters("SetNetworkSecurity", params);
        Utils.CheckIncorrectParamCount("SetNetworkSecurity", params, 1);
        String result = StringUtils.SafeToString(params[0], null);

        if (TextUtils.isEmpty(result)) {
            throw new NullPointerException("SetNetworkSecurity" + "(): Empty network security type");
        }
        // Uppercasing makes the match case-insensitive, so "wpa2" selects the "WPA2" case.
        result = result.toUpperCase();

        // Bits are only ever set, never cleared. After "WEP" then "WPA2", both the WEP ciphers and
        // RSN are set: GetNetworkSecurity then reports "WPA2", while SetPassword takes the WEP
        // branch.
        switch (result) {
            case "OPEN":
                // Open networks are marked only by KeyMgmt.NONE, the bit isOpenNetwork tests.
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case "WEP":
                // WEP is recorded only in the group ciphers, which is exactly what isWepNetwork
                // checks.
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                break;
            case "WPA":
                // Protocol.WPA is the bit isWpaNetwork reads; the RSN bit is not set here.
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
            case "WPA2":
                // Protocol.RSN is the bit isWpa2Network reads.
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
            case "EAP":
                // Both protocols are set here, so isWpa2Network and isWpaNetwork are true for EAP
                // too, and SetPassword treats an EAP network like WPA.
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                break;
            default:
                // For example, "WPA3" ends here; the message shows the uppercased value.
                throw new IllegalArgumentException("SetNetworkSecurity(): Unknown network security type " + result);
        }

        return this;
    }

    /**
     * Sets the network key.
     * Parameters:
     * 1 [Required] The network key value
     * 2-4 [Optional] Further WEP keys, used only on WEP networks
     */
    @ScriptAllowed
    public XOneWifiConfiguration setPassword(final Object... params) {
        Utils.CheckNullParameters("SetPassword", params);
        // Accepts one to four arguments; only a WEP network uses the second to fourth.
        Utils.CheckIncorrectParamRange("SetPassword", params, 1, 4);
        String result = StringUtils.SafeToString(params[0], null);

        // Only the first key must be non-empty; later WEP keys are quoted and stored without a
        // check.
        if (TextUtils.isEmpty(result)) {
            throw new NullPointerException("SetPassword" + "(): Empty password");
        }

        // WEP is tested before WPA, so a configuration that carries both kinds of bits stores WEP
        // keys, not a pre-shared key.
        if (isWepNetwork()) {
            String keyToPut = result;
            // Keys pass through XOneWifiManager.wrapInQuotes before they are stored; key i goes to
            // wepKeys[i].
            wifiConfiguration.wepKeys[0] = XOneWifiManager.wrapInQuotes(keyToPut);

            if (params.length > 1) {
                result = StringUtils.SafeToString(params[1], null);
                keyToPut = result;
                wifiConfiguration.wepKeys[1] = XOneWifiManager.wrapInQuotes(keyToPut);

                // The third and fourth checks sit inside the length > 1 block. With three
                // arguments, slots 0 to 2 are filled; with four, all four slots are.
                if (params.length > 2) {
                    result = StringUtils.SafeToString(params[2], null);
                    keyToPut = result;
                    wifiConfiguration.wepKeys[2] = XOneWifiManager.wrapInQuotes(keyToPut);
                }

                if (params.length > 3) {
                    result = StringUtils.SafeToString(params[3], null);
                    keyToPut = result;
                    wifiConfiguration.wepKeys[3] = XOneWifiManager.wrapInQuotes(keyToPut);
                }
            }
        } else if ((isWpa2Network()) || (isWpaNetwork())) {
            String keyToPut = result;
            wifiConfiguration.preSharedKey = XOneWifiManager.wrapInQuotes(keyToPut);
        } else {
            // An open network, or one with no security bits, cannot take a password and is
            // rejected.
            throw new IllegalArgumentException("SetPassword" + "(): Unknown network type");
        }

        return this;
    }

    @Override
    public String getName() {
        // Used as the prefix of Invoke's error message for unknown members.
        return "WifiConfiguration";
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(final java.lang.String name) {
        // Lowercased the same way as the keys; unknown names return null.
        java.lang.String sWhat = name.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sWhat)) {
            return lstTypeInfoList.get(sWhat);
        }
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public Object GetPropertyManager(final java.lang.String name, final Object[] params) throws XoneScriptException {
        return null;
    }

    /**
     * Copies SSID and BSSID exactly as the scan reports them and derives the security bits from
     * substrings of the capabilities string. "[WPA2-EAP-CCMP]" takes the EAP branch,
     * "[WPA2-PSK-CCMP][ESS]" the WPA branch, "[WEP][ESS]" the WEP branch, and "[ESS]" becomes
     * open.
     */
    private static WifiConfiguration toWifiConfiguration(ScanResult scanResult) {
        WifiConfiguration result = new WifiConfiguration();

        result.SSID = scanResult.SSID;
        result.BSSID = scanResult.BSSID;
        String caps = scanResult.capabilities;

        // EAP must be tested first because EAP capability strings also contain "WPA".
        if (caps.contains("EAP")) {
            result.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            result.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        } else if ((caps.contains("WPA2")) || (caps.contains("WPA"))) {
            // Both protocols are set whether the scan said WPA or WPA2, so getNetworkSecurity
            // reports "WPA2" for either.
            result.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            result.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        } else if (caps.contains("WEP")) {
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        } else {
            result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        return result;
    }

    /**
     * Either WEP cipher bit counts, matching what setNetworkSecurity and toWifiConfiguration set
     * together.
     */
    private boolean isWepNetwork() {
        return ((wifiConfiguration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40))
                || (wifiConfiguration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104)));
    }

    private boolean isWpa2Network() {
        return wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.RSN);
    }

    private boolean isWpaNetwork() {
        return wifiConfiguration.allowedProtocols.get(WifiConfiguration.Protocol.WPA);
    }

    private boolean isEapNetwork() {
        return wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP);
    }

    private boolean isOpenNetwork() {
        return wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
    }

    // public methods
    public WifiConfiguration getWrappedObject() {
        // Returns the live object, reflecting every setter call made so far.
        return wifiConfiguration;
    }
}
