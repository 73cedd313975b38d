/*
 * Delivers the WifiManager's current scan results to a script callback on a separate thread. run
 * wraps each ScanResult in an XOneWifiConfiguration, keeps the list order, packs them into a
 * script array and calls the callback. During the call, self is set to the object given at
 * construction. Errors from the callback are printed and, when a last edit view exists, passed to
 * its handleError.
 */
package com.pelvera.android.script.threads;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.XOneWifiConfiguration;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.List;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("unused")
public class WifiScanCallbackThread extends Thread {
    private static final String TAG = "WifiScanCallbackThread";
    private final Context context;
    private final IXoneApp appData;
    private final WifiManager wifiManager;
    private final Function jsOnWifiNetworksScanned;
    /**
     * May be null; invokeCallback then exposes null as self while the callback runs.
     */
    private final IXoneObject selfObject;


    public WifiScanCallbackThread(@NonNull Context context, @NonNull IXoneApp appData, @NonNull WifiManager wifiManager, @NonNull Function jsOnWifiNetworksScanned, @Nullable IXoneObject selfObject) {
        super("WifiScanCallbackThread");
        // Only the application context is kept; the wrappers and getAndroidApp both use it.
        this.context = context.getApplicationContext();
        this.appData = appData;
        this.wifiManager = wifiManager;
        this.jsOnWifiNetworksScanned = jsOnWifiNetworksScanned;
        this.selfObject = selfObject;
    }

    @Override
    public void run() {
        // Reads the results the WifiManager already holds; no scan is started here. An empty list
        // gives an empty array, and the callback still runs with it.
        List<ScanResult> lstScanResult = this.wifiManager.getScanResults();
        // Index k of the array matches index k of the list, so three results give a three-element
        // array in the same order.
        XOneWifiConfiguration[] xoneWifiArray = new XOneWifiConfiguration[lstScanResult.size()];
        for (int k = 0; k < lstScanResult.size(); k++) {
            ScanResult scanResult = lstScanResult.get(k);
            XOneWifiConfiguration xoneWifiConfiguration = new XOneWifiConfiguration(this.context, this.appData, scanResult);
            xoneWifiArray[k] = xoneWifiConfiguration;
        }
        NativeArray nativeArray = new NativeArray(xoneWifiArray);
        try {
            invokeCallback(jsOnWifiNetworksScanned, nativeArray);
        } catch (Exception e) {
            e.printStackTrace();
            // This local shadows the appData field. It is the application cast to IXoneAndroidApp
            // and is used only to find the last edit view.
            IXoneAndroidApp appData = getAndroidApp();
            IXoneActivity iXoneActivity = (IXoneActivity) appData.getLastEditView();
            if (iXoneActivity != null) {
                iXoneActivity.handleError(e);
            }
        }
    }

    /**
     * Same self swap as in HttpThread. The previous self of the parent scope is restored in
     * finally even if the script throws, and a function without a parent scope runs without the
     * swap.
     */
    private void invokeCallback(@NonNull Function jsOnSuccess, @NonNull Object... objects) {
        Scriptable scope = jsOnSuccess.getParentScope();
        if (scope != null) {
            Object objSelfLastObject = ScriptableObject.getProperty(scope, "self");
            ScriptableObject.putProperty(scope, "self", this.selfObject);
            try {
                XOneJavascript.run(jsOnSuccess, objects);
            } finally {
                ScriptableObject.putProperty(scope, "self", objSelfLastObject);
            }
        } else {
            XOneJavascript.run(jsOnSuccess, objects);
        }
    }

    @NonNull
    private IXoneAndroidApp getAndroidApp() {
        // The stored context is already the application context, so this returns that same object
        // cast to IXoneAndroidApp.
        return (IXoneAndroidApp) this.context.getApplicationContext();
    }
}
