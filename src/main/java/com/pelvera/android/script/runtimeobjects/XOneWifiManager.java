/*
 * Exposes the device's WiFi, connectivity and VPN state to scripts, through both a
 * case-insensitive name dispatcher and JavaScript properties built by reflection from the methods
 * marked ScriptAllowed. Most operations look up a saved network by its unquoted SSID and then act
 * on its network id through the platform WifiManager. Scans are asynchronous:
 * scanAvailableNetworks registers a broadcast receiver and stores a script callback. The receiver
 * later calls onWifiScanFinished, which unregisters it and runs the callback on a separate thread.
 * Both the manager and the receiver registration use the application context.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.receivers.WifiScanResultsReceiver;
import com.pelvera.android.script.threads.WifiScanCallbackThread;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneWifiManager extends BaseFunction implements IRuntimeObject {
    /**
     * Collected once by reflection when the class loads; addJavascriptFunctions turns each entry
     * into a JavaScript property of every instance.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneWifiManager.class, ScriptAllowed.class);
    /**
     * The placeholder address the platform reports when the real adapter MAC is withheld;
     * getAdapterMacAddress maps it to an empty string.
     */
    private static final String DUMMY_MAC_ADDRESS = "02:00:00:00:00:00";

    /**
     * Keys are the lower-cased method names, so GetTypeInfo matches regardless of the caller's
     * capitalisation.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private final Context context;
    private final IXoneApp app;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    /**
     * Script callback for the pending scan; it is replaced by each successful
     * scanAvailableNetworks call and is not cleared after it runs.
     */
    private Function jsOnWifiNetworksScanned;
    private final WifiScanResultsReceiver wifiScanResultsReceiver;

    /**
     * Invoking the object as a function from JavaScript ignores the arguments and yields a fresh
     * instance on the same context. The cast requires that context to also implement
     * IXoneAndroidApp.
     */
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                       Scriptable thisObj, Object[] args) {

        return new XOneWifiManager(this.context, ((IXoneAndroidApp) this.context).appData());
    }

    @SuppressLint("WifiManagerPotentialLeak") // The manager is obtained from the application context
    public XOneWifiManager(Context xoneContext, IXoneApp xoneApp) {
        // Only the application context is kept, so the system services and receiver registrations
        // are not bound to a shorter-lived component.
        context = xoneContext.getApplicationContext();
        app = xoneApp;
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver gets this instance so that it can report back through onWifiScanFinished.
        wifiScanResultsReceiver = new WifiScanResultsReceiver(this);
        addJavascriptFunctions();
    }

    /**
     * Describes every method handled by Invoke for the script runtime. The four methods that take
     * an SSID or a network object declare that single parameter here; the rest declare none.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<>();
        XoneVBSTypeInfoHolder currItem;

        currItem = new XoneVBSTypeInfoHolder("GetAdapterMacAddress", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("GetActiveWifiInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("GetVpnInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("Connect", RuntimeTypeInfoType.RTTI_FUNCTION);
        currItem.AddParam("ssid", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("Disconnect", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("EnableNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
        currItem.AddParam("ssid", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("DisableNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
        currItem.AddParam("ssid", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("RemoveNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
        currItem.AddParam("ssid", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("AddNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
        currItem.AddParam("network", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("ListSavedNetworks", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("ScanAvailableNetworks", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("EnableWifiAdapter", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("DisableWifiAdapter", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        currItem = new XoneVBSTypeInfoHolder("IsWifiAdapterEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(currItem.getName().toLowerCase(Locale.US), currItem);

        return lstData;
    }

    private void addJavascriptFunctions() {
        // With no annotated methods there is nothing to expose, so the loop is skipped entirely.
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        // Set reference functions for automatic call
        for (final Method method : lstScriptAllowedMethods) {
            // The property name is the Java method name as written, for example "connect". Each
            // wrapper captures its own Method and forwards the raw JavaScript arguments to
            // RuntimeObjectTools.invokeJsMethod on this instance.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope,
                                   Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(XOneWifiManager.this, method, args);
                }
            });
        }
    }

    /**
     * Dispatches by lower-cased name, so "Connect", "CONNECT" and "connect" reach the same method.
     * ListSavedNetworks returns the plain wrapper array here, while the JavaScript path converts
     * it to a NativeArray.
     */
    public Object Invoke(String method, int callstyle, Object[] args) throws SocketException {
        String methodName = method.toLowerCase(Locale.US);
        if (methodName.equals("getadaptermacaddress"))
            return getAdapterMacAddress();
        else if (methodName.equals("getactivewifiinfo"))
            return getActiveWifiInfo();
        else if (methodName.equals("getvpninfo"))
            return getVpnInfo();
        else if (methodName.equals("connect"))
            return connect(args);
        else if (methodName.equals("disconnect"))
            return disconnect();
        else if (methodName.equals("enablenetwork"))
            return enableNetwork(args);
        else if (methodName.equals("disablenetwork"))
            return disableNetwork(args);
        else if (methodName.equals("removenetwork"))
            return removeNetwork(args);
        else if (methodName.equals("addnetwork"))
            return addNetwork(args);
        else if (methodName.equals("listsavednetworks"))
            return listSavedNetworksVbs();
        else if (methodName.equals("scanavailablenetworks"))
            return scanAvailableNetworks(args);
        else if (methodName.equals("enablewifiadapter"))
            return enableWifiAdapter();
        else if (methodName.equals("disablewifiadapter"))
            return disableWifiAdapter();
        else if (methodName.equals("iswifiadapterenabled"))
            return isWifiAdapterEnabled();

        // Any name not matched above ends here, with the object name from getName() in the
        // message.
        throw new IllegalArgumentException(this.getName() + ": Función/método/propiedad " + method + " no implementada.");
    }

    /**
     * Returns null for unknown names rather than throwing, unlike Invoke.
     */
    public IRuntimeTypeInfo GetTypeInfo(String argument) {
        argument = argument.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(argument))
            return lstTypeInfoList.get(argument);

        return null;
    }

    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public String getAdapterMacAddress() {
        // Empty string, never null, is returned when there is no connection info, no MAC, or only
        // the placeholder MAC.
        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        if (wifiInfo == null)
            return "";

        String macAddress = wifiInfo.getMacAddress();

        if (macAddress == null)
            return "";
        // compareTo returning zero means an exact, case-sensitive match with the placeholder.
        if (macAddress.compareTo(DUMMY_MAC_ADDRESS) == 0)
            return "";
        return macAddress;
    }

    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public XOneWifiInfo getActiveWifiInfo() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null)
            return null;

        // Connection info can exist even when WiFi is not connected, so the WiFi NetworkInfo must
        // also report connected before a wrapper is built.
        NetworkInfo networkInfo = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.isConnected()) {
            return new XOneWifiInfo(this.context, this.app, wifiInfo);
        }
        return null;
    }

    @ScriptAllowed
    public XOneVpnInfo getVpnInfo() throws SocketException {
        // On API 21 and later, the first network whose capabilities include the VPN transport is
        // returned. Networks without capabilities are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Lollipop
            NetworkCapabilities nc;
            Network[] networks = connectivityManager.getAllNetworks();
            if (networks != null) {
                for(Network network: networks) {
                    nc = connectivityManager.getNetworkCapabilities(network);
                    if (nc == null)
                        continue;

                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                        return new XOneVpnInfo(context, app, network, nc);
                }
            }
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) { // Gingerbread
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while(ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp())
                    continue;
                String cifaceName = iface.getName();
                if (TextUtils.isEmpty(cifaceName))
                    continue;
                if (cifaceName.startsWith("tun") || cifaceName.startsWith("pptp")) { // Most likely a VPN connection
                    return new XOneVpnInfo(context, app, iface);
                }
            }
        } else
            throw new UnsupportedOperationException("getVpnInfo(): Not available on Android versions below Jelly Bean");

        // Nothing found => null
        return null;
    }

    @ScriptAllowed
    @SuppressLint("HardwareIds")
    public Object connect(Object... args) {
        // Exactly one non-null argument, the SSID without surrounding quotes, is required.
        Utils.CheckNullParameters("Connect", args);
        Utils.CheckIncorrectParamCount("Connect", args, 1);

        String ssid = StringUtils.SafeToString(args[0]);
        // Find the desired network in the list of configured networks
        WifiConfiguration network = findNetworkBySsid(ssid);
        // Only networks already saved on the device can be joined; an unknown SSID is reported as
        // a NullPointerException rather than a null return.
        if (network == null) // The specified network has not been previously configured/saved on this device
            throw new NullPointerException("Connect(): WiFi network " + ssid + " not found");

        // Attempt to connect to the specified network
        if (!wifiManager.enableNetwork(network.networkId, true)) // Could not connect to the specified network
            throw new IllegalStateException("Connect(): Could not connect to WiFi network " + ssid);

        // Connected :)
        return null;
    }

    @ScriptAllowed
    public boolean disconnect() {
        // Returns the platform's own success flag; no network lookup is involved.
        return wifiManager.disconnect();
    }

    @ScriptAllowed
    public boolean enableNetwork(Object... args) {
        Utils.CheckNullParameters("EnableNetwork", args);
        Utils.CheckIncorrectParamCount("EnableNetwork", args, 1);

        String ssid = StringUtils.SafeToString(args[0]);
        WifiConfiguration network = findNetworkBySsid(ssid);
        if (network == null)
            throw new NullPointerException("EnableNetwork(): WiFi network " + ssid + " not found");

        // Unlike connect, a platform refusal is returned as false instead of being thrown.
        return wifiManager.enableNetwork(network.networkId, false);
    }

    @ScriptAllowed
    public boolean disableNetwork(Object... args) {
        Utils.CheckNullParameters("DisableNetwork", args);
        Utils.CheckIncorrectParamCount("DisableNetwork", args, 1);

        String ssid = StringUtils.SafeToString(args[0]);
        WifiConfiguration network = findNetworkBySsid(ssid);
        if (network == null)
            throw new NullPointerException("DisableNetwork(): WiFi network " + ssid + " not found");

        // Works by the network id of the first saved network with the matching SSID.
        return wifiManager.disableNetwork(network.networkId);
    }

    @ScriptAllowed
    public boolean removeNetwork(Object... args) {
        Utils.CheckNullParameters("RemoveNetwork", args);
        Utils.CheckIncorrectParamCount("RemoveNetwork", args, 1);

        String ssid = StringUtils.SafeToString(args[0]);
        WifiConfiguration network = findNetworkBySsid(ssid);
        if (network == null)
            throw new NullPointerException("RemoveNetwork(): WiFi network " + ssid + " not found");

        // Removal works by the id of the first match, so a second saved entry with the same SSID
        // is left in place.
        return wifiManager.removeNetwork(network.networkId);
    }

    @ScriptAllowed
    public XOneWifiManager addNetwork(Object... args) {
        Utils.CheckNullParameters("AddNetwork", args);
        Utils.CheckIncorrectParamCount("AddNetwork", args, 1);

        // The argument must be an XOneWifiConfiguration; any other object fails this cast with
        // ClassCastException.
        XOneWifiConfiguration network = (XOneWifiConfiguration)args[0];
        int networkId = wifiManager.addNetwork(network.getWrappedObject());
        // The platform returns -1 when it rejects the configuration.
        if (networkId == -1) // Could not create network
            throw new IllegalStateException("AddNetwork" + "(): Cannot add WiFi network");

        // Save recently added network
        if (!wifiManager.saveConfiguration())
            throw new IllegalStateException("AddNetwork" + "(): Cannot save configuration");

        // Enable network...
        if (!wifiManager.enableNetwork(networkId, false))
            throw new IllegalStateException("AddNetwork" + "(): Cannot enable newly created WiFi network");

        // Returning this lets scripts chain further calls after adding a network.
        return this;
    }

    @ScriptAllowed
    public NativeArray listSavedNetworks() {
        // Builds the same wrappers as the Invoke path, then converts the array for JavaScript.
        return (NativeArray)TypeConverter.toJavascript(listSavedNetworksVbs());
    }

    @ScriptAllowed
    public boolean scanAvailableNetworks(Object... args) {
        // The single argument must be a JavaScript Function; it is cast without a further check.
        Utils.CheckNullParameters("ScanAvailableNetworks", args);
        Utils.CheckIncorrectParamCount("ScanAvailableNetworks", args, 1);

        // Make sure we listen for the result of the scan!
        registerWifiScanResultsReceiver();

        // Now we start the scan...
        if (!wifiManager.startScan()) // Unable to perform scan => disable further processing
            throw new IllegalStateException("Error starting WiFi networks scan");

        // Store the callback function so we can use it when results are updated after the scan is complete
        jsOnWifiNetworksScanned = (Function)args[0];
        // Operation successfully started
        return true;
    }

    @ScriptAllowed
    public Object enableWifiAdapter() {
        // The platform's boolean result is discarded, so scripts always receive null here and in
        // disableWifiAdapter.
        this.wifiManager.setWifiEnabled(true);
        return null;
    }

    @ScriptAllowed
    public Object disableWifiAdapter() {
        this.wifiManager.setWifiEnabled(false);
        return null;
    }

    @ScriptAllowed
    public Object isWifiAdapterEnabled() {
        // The boolean is returned boxed as an Object.
        return this.wifiManager.isWifiEnabled();
    }

    @Nullable
    @Override
    public Object GetPropertyManager(String name, Object[] args) {
        // No named properties are served through this hook.
        return null;
    }

    @Nullable
    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Nullable
    @Override
    public String getDefaultMethod() {
        // No default method exists, so calling the object by bare name has nothing to resolve to.
        return null;
    }

    @Override
    public String getName() {
        // Used in Invoke's error message for unknown methods.
        return "WifiManager";
    }

    private void registerWifiScanResultsReceiver() {
        Context context = this.context.getApplicationContext();
        // The receiver's reference to this object is refreshed before each registration.
        this.wifiScanResultsReceiver.updateSelfObject();
        // The filter only lets the scan-results broadcast through.
        context.registerReceiver(this.wifiScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void unregisterWifiScanResultsReceiver() {
        Context context = this.context.getApplicationContext();
        // Must be paired with a prior registration. Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        context.unregisterReceiver(this.wifiScanResultsReceiver);
    }

    // Should only be called from WifiScanResultsReceiver object
    public void onWifiScanFinished(@Nullable IXoneObject self) {
        // Scan is over => stop listening for results
        unregisterWifiScanResultsReceiver();
        // The receiver is unregistered before this check, so a scan without a stored callback
        // still stops listening.
        if (this.jsOnWifiNetworksScanned == null) // No callback to call => just end it
            return;

        // Run the JS callback with the scan results
        new WifiScanCallbackThread(this.context, this.app, this.wifiManager, this.jsOnWifiNetworksScanned, self)
                .start();
    }

    /**
     * Wraps each saved configuration in list order. A null list from the platform becomes an empty
     * array, so callers never see null.
     */
    private XOneWifiConfiguration[] listSavedNetworksVbs() {
        List<WifiConfiguration> lstNetworks = wifiManager.getConfiguredNetworks();
        if (lstNetworks == null)
            return new XOneWifiConfiguration[0];
        XOneWifiConfiguration[] rslt = new XOneWifiConfiguration[lstNetworks.size()];

        for (int iLoop = 0; iLoop < lstNetworks.size(); iLoop++) {
            rslt[iLoop] = new XOneWifiConfiguration(this.context, this.app, lstNetworks.get(iLoop));
        }

        return rslt;
    }

    /**
     * Matches the first saved network whose unquoted SSID equals the argument exactly and
     * case-sensitively. For example, a stored "\"Office\"" matches "Office" but not "office".
     */
    private WifiConfiguration findNetworkBySsid(String ssid) {
        List<WifiConfiguration> lstNetworks = wifiManager.getConfiguredNetworks();
        // A null or empty list means nothing can match, so null is returned before iterating.
        if (lstNetworks == null || lstNetworks.size() <= 0)
            return null;

        for(WifiConfiguration network: lstNetworks) {
            if (removeQuotes(network.SSID).compareTo(ssid) == 0) // Found target network
                return network;
        }

        // If we got here, that means we couldn't find target network
        return null;
    }

    /**
     * Strips at most one leading and one trailing quote. For example, "\"Home\"" becomes "Home",
     * and a bare "Home" is returned unchanged. Null or empty input yields an empty string.
     */
    public static String removeQuotes(String ssid) {
        if (TextUtils.isEmpty(ssid))
            return "";

        if (ssid.startsWith("\""))
            ssid = ssid.substring(1);
        if (ssid.endsWith("\""))
            ssid = ssid.substring(0, ssid.length() - 1);

        return ssid;
    }

    /**
     * The inverse of removeQuotes: a missing quote is added on either side only if absent. For
     * example, "Home" becomes "\"Home\"", and an already quoted value is left as is. Null or empty
     * input yields two quote characters.
     */
    public static String wrapInQuotes(String ssid) {
        if (TextUtils.isEmpty(ssid))
            return "\"\"";

        if (!ssid.startsWith("\""))
            ssid = "\"" + ssid;
        if (!ssid.endsWith("\""))
            ssid += "\"";

        return ssid;
    }
}
