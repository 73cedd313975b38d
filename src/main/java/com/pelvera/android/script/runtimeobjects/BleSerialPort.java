/*
 * Exposes a Bluetooth Low Energy serial link to JavaScript (Rhino) scripts. Each method marked
 * ScriptAllowed becomes a script-callable function property when an instance is built, and every
 * such call is routed through RuntimeObjectTools. Scanning uses the adapter's legacy LE scan with
 * this object as the listener: a found device is reported to the stored script function and the
 * scan is then stopped, and an optional timer thread stops it after a timeout. Connecting,
 * writing, notifications and reads go through a BleTelitManager. Script callbacks run with the
 * global "self" set to the object captured when the scan started. The VBScript entry points all
 * throw.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import no.nordicsemi.android.ble.ConnectRequest;
import no.nordicsemi.android.ble.exception.BluetoothDisabledException;
import no.nordicsemi.android.ble.exception.DeviceDisconnectedException;
import no.nordicsemi.android.ble.exception.InvalidRequestException;
import no.nordicsemi.android.ble.exception.RequestFailedException;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.ble.BleTelitManager;
import com.pelvera.android.script.ble.callbacks.JavascriptOnConnectedCallback;
import com.pelvera.android.script.ble.callbacks.JavascriptOnErrorCallback;
import com.pelvera.android.script.ble.callbacks.JavascriptReadCallback;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleSerialPort extends BaseFunction implements IRuntimeObject,
        BluetoothAdapter.LeScanCallback {

    private static final String TAG = BleSerialPort.class.getSimpleName();

    /**
     * Connect timeout in milliseconds, handed to ConnectRequest.timeout. It is used when a script
     * gives no timeout, or gives one that cannot be parsed as a number.
     */
    private static final long DEFAULT_CONNECT_TIMEOUT = 10000;
    /**
     * Collected once when the class loads and shared by every instance. Each entry becomes a
     * script function in addJavascriptFunctions.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection
            .SafeGetAnnotatedMethods(BleSerialPort.class, ScriptAllowed.class);

    /**
     * Fetches the default adapter on the UI thread so that obtainBluetoothAdapter can get it from
     * a worker thread. The caller reads the adapter back through getResult once
     * runOnUiThreadAndWait returns.
     */
    private final static class GetBluetoothAdapterRunnable extends RunnableWithException {
        private BluetoothAdapter btAdapter;

        @Override
        public void run() {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getResult() {
            return (T) btAdapter;
        }
    }

    /**
     * Sleeps for nScanTimeout milliseconds and then stops the scan. startLeScan interrupts any
     * earlier timer before it starts a new scan. An interrupt during the sleep ends the thread and
     * leaves the scan running, while other failures go to handleError.
     */
    private final static class ScanTimeoutThread extends Thread {
        private final static String TAG = "ScanTimeoutThread";
        private final BleSerialPort bleSerialPort;
        private long nScanTimeout;

        public ScanTimeoutThread(BleSerialPort bleSerialPort, long nScanTimeout) {
            this.bleSerialPort = bleSerialPort;
            this.nScanTimeout = nScanTimeout;
        }

        @Override
        public void run() {
            Thread.currentThread().setName(TAG);
            try {
                Thread.sleep(nScanTimeout);
                bleSerialPort.getBluetoothAdapter().stopLeScan(bleSerialPort);
            } catch (InterruptedException ex) {
                // Do nothing here
            } catch (Exception ex) {
                bleSerialPort.handleError(ex);
            }
        }
    }

    private final Context context;
    private final BluetoothAdapter btAdapter;
    private final IXoneApp appData;
    private final BleTelitManager bleTelitManager;
    /**
     * Set to true in the constructor and kept in step with the manager's debug flag. It gates
     * DebugLog output.
     */
    private boolean bDebugMode;
    /**
     * Written by startLeScan and read by onLeScan, which does nothing while it is null.
     */
    private Function jsScanCallback;
    /**
     * Captured in startLeScan and installed as the global "self" for each callback run by
     * invokeCallback.
     */
    private IXoneObject selfObject;
    private ScanTimeoutThread scanTimeoutThread;

    /**
     * Throws below API 18. It keeps the application context rather than the given one.
     * Construction fails with UnsupportedOperationException when no adapter exists. Script
     * functions are installed last, once the adapter and manager are ready.
     */
    public BleSerialPort(Context context, IXoneApp appData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            throw new UnsupportedOperationException(BleSerialPort.class.getSimpleName()
                    + " is not available on API levels below 18 (Android 4.3)");
        this.context = context.getApplicationContext();
        this.appData = appData;
        bDebugMode = true;
        btAdapter = obtainBluetoothAdapter();
        bleTelitManager = new BleTelitManager(this.context);
        bleTelitManager.setDebugMode(bDebugMode);
        addJavascriptFunctions();
    }

    /**
     * Calls getDefaultAdapter directly when already on the UI thread. Otherwise it runs that call
     * on the UI thread and blocks until it finishes, wrapping any failure in a RuntimeException. A
     * null adapter is turned into UnsupportedOperationException.
     */
    private BluetoothAdapter obtainBluetoothAdapter() {
        BluetoothAdapter retval;
        if (Utils.isUiThread()) {
            retval = BluetoothAdapter.getDefaultAdapter();
        } else {
            try {
                retval = (BluetoothAdapter) Utils.runOnUiThreadAndWait(new GetBluetoothAdapterRunnable());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        if (retval == null)
            throw new UnsupportedOperationException("Bluetooth adapter not found");
        return retval;
    }

    /**
     * Adds one function property per annotated method, named after the Java method. Each property
     * passes the script arguments, together with the bound Method, to
     * RuntimeObjectTools.invokeJsMethod on this instance.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;
        for (final Method method : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj,
                                   Object[] args) {
                    return RuntimeObjectTools
                            .invokeJsMethod(BleSerialPort.this, method, args);

                }
            });
        }
    }

    /**
     * Returns null when the global "self" is missing or is not an IXoneObject.
     */
    @Nullable
    private IXoneObject getSelfObject() {
        Object globalSelfProperty = XOneJavascript.getGlobalScope().get("self");
        if (globalSelfProperty instanceof IXoneObject) {
            return (IXoneObject) globalSelfProperty;
        }
        return null;
    }

    /**
     * Temporarily replaces the global "self" with selfObject for the call. The finally block
     * restores the previous value even when the script throws, so other scripts see their own
     * "self" again. With no global scope the function runs without the swap.
     */
    public void invokeCallback(@NonNull Function fn, @NonNull Object... args) {
        if (fn == null)
            return;
        ScriptableObject globalScope = XOneJavascript.getGlobalScope();
        if (globalScope == null) {
            XOneJavascript.run(fn, args);
            return;
        }
        Object globalSelfProperty = ScriptableObject.getProperty(globalScope, "self");
        ScriptableObject.putProperty(globalScope, "self", selfObject);
        try {
            XOneJavascript.run(fn, args);
        } finally {
            ScriptableObject.putProperty(globalScope, "self", globalSelfProperty);
        }
    }

    @NonNull
    private IXoneAndroidApp getApp() {
        // Assumes the application object implements IXoneAndroidApp, otherwise this cast throws
        // ClassCastException.
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    @Nullable
    private IXoneActivity getLastEditView() {
        IXoneActivity retval = (IXoneActivity) getApp().getLastEditView();
        // A destroyed activity is treated as absent, so errors are never routed to it.
        return retval != null && !retval.isDestroyedCompat() ? retval : null;
    }

    /**
     * Null is ignored. Errors go to the last edit view when one is alive, and otherwise only their
     * stack trace is printed.
     */
    public void handleError(@Nullable Throwable error) {
        if (error == null)
            return;
        IXoneActivity activity = getLastEditView();
        if (activity != null)
            activity.handleError(error);
        else
            error.printStackTrace();
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return btAdapter;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Logs nothing for empty messages or when debug mode is off.
     */
    private void DebugLog(@Nullable CharSequence msg) {
        if (TextUtils.isEmpty(msg))
            return;
        if (!isDebugMode())
            return;
        Utils.DebugLog(TAG, msg);
    }

    /**
     * Asks once to enable the adapter and throws if the request is refused. The error message
     * starts with the caller's prefix, for example "StartLeScan(): Cannot enable bluetooth
     * adapter". It then blocks, checking every 500 ms and asking again, until the adapter reports
     * enabled.
     */
    private void enableBluetooth(@NonNull String prefix) throws InterruptedException {
        if (!btAdapter.isEnabled()) {
            DebugLog("Bluetooth is not enabled. Trying to enable it now");
            if (!btAdapter.enable())
                throw new IllegalStateException(prefix + "(): Cannot enable bluetooth adapter");
        }
        while (!btAdapter.isEnabled()) {
            DebugLog("Sleeping for 500 ms until adapter is enabled");
            Thread.sleep(500);
            btAdapter.enable();
        }
    }

    public boolean isDebugMode() {
        return bDebugMode;
    }

    /**
     * A string is written as text and a number as an unsigned byte through its intValue. Values of
     * any other type write nothing and raise no error.
     */
    private void writeValue(@NonNull Object value) {
        if (value instanceof CharSequence) {
            bleTelitManager.writeString(value.toString());
        } else if (value instanceof Number) {
            bleTelitManager.writeUint8(((Number) value).intValue());
        }
    }

    @ScriptAllowed
    public void setDebugMode(Object... params) {
        Utils.CheckNullParameters("SetDebugMode", params);
        Utils.CheckIncorrectParamCount("SetDebugMode", params, 1);
        // Exactly one argument is accepted. It is parsed as a boolean and passed on to the
        // manager, so both keep the same setting.
        bDebugMode = StringUtils.UnsafeParseBoolValue(params[0]);
        if (bleTelitManager != null)
            bleTelitManager.setDebugMode(bDebugMode);
    }

    /**
     * Accepts either a script object with "callback" and "timeout" keys, or a callback followed by
     * an optional timeout. A timeout of 0, or none at all, means no timer is started. For example,
     * {callback: fn, timeout: 5000} starts the scan and a timer that stops it after 5000 ms. The
     * callback is checked before Bluetooth is enabled, and "self" is captured before scanning
     * begins so that onLeScan can use it.
     */
    @ScriptAllowed
    public void startLeScan(Object... params) throws InterruptedException {
        Utils.CheckNullParameters("StartLeScan", params);
        Utils.CheckIncorrectParamRange("StartLeScan", params, 1, 2);
        long nScanTimeout = 0;
        if (params[0] instanceof NativeObject) {
            NativeObject jsParams = (NativeObject) params[0];
            jsScanCallback = RhinoUtils.SafeGetFunction(jsParams, "callback", null);
            nScanTimeout = RhinoUtils.SafeGetLong(jsParams, "timeout", 0);
        } else {
            // A first argument that is neither an object nor a function fails here with
            // ClassCastException.
            jsScanCallback = (Function) params[0];
            if (params.length > 1)
                nScanTimeout = NumberUtils.SafeToLong(params[1], 0);
        }
        if (jsScanCallback == null)
            throw new IllegalArgumentException("StartLeScan" + "(): Empty scan callback argument");
        enableBluetooth("StartLeScan");
        selfObject = getSelfObject();
        // Interrupting the previous timer keeps an older timeout from stopping the scan that is
        // about to start.
        if (scanTimeoutThread != null)
            scanTimeoutThread.interrupt();
        if (!btAdapter.startLeScan(this)) {
            throw new IllegalStateException("StartLeScan" + "(): Could not start BLE scan");
        }
        if (nScanTimeout > 0) {
            scanTimeoutThread = new ScanTimeoutThread(this, nScanTimeout);
            scanTimeoutThread.start();
        }
    }

    @ScriptAllowed
    public void stopLeScan(Object... params) {
        if (btAdapter != null)
            btAdapter.stopLeScan(this);
    }

    /**
     * Accepts either an object with "macAddress", "timeout", "onConnected" and "onError" keys, or
     * an address followed by an optional timeout. The request runs asynchronously only when both
     * callbacks are given; otherwise the calling thread blocks in await, which throws the declared
     * exceptions on failure. The positional form never sets the callbacks, so connect(mac, 5000)
     * always blocks for up to 5000 ms.
     */
    @ScriptAllowed
    public void connect(Object... params) throws InterruptedException, DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        Utils.CheckNullParameters("Connect", params);
        Utils.CheckIncorrectParamRange("Connect", params, 1, 4);
        String macAddress;
        long nConnectTimeout = DEFAULT_CONNECT_TIMEOUT;
        Function fnOnConnected = null;
        Function fnOnError = null;
        if (params[0] instanceof NativeObject) {
            NativeObject jsParams = (NativeObject) params[0];
            macAddress = RhinoUtils.SafeGetString(jsParams, "macAddress", null);
            nConnectTimeout = RhinoUtils.SafeGetLong(jsParams, "timeout", DEFAULT_CONNECT_TIMEOUT);
            fnOnConnected = RhinoUtils.SafeGetFunction(jsParams, "onConnected", null);
            fnOnError = RhinoUtils.SafeGetFunction(jsParams, "onError", null);
        } else {
            macAddress = StringUtils.SafeToString(params[0], null);
            if (params.length > 1)
                nConnectTimeout = NumberUtils.SafeToLong(params[1], DEFAULT_CONNECT_TIMEOUT);
        }
        if (TextUtils.isEmpty(macAddress))
            throw new IllegalArgumentException("Connect" + "(): Empty MAC address");
        enableBluetooth("Connect");
        // getRemoteDevice throws IllegalArgumentException when the address is not a valid
        // Bluetooth address.
        BluetoothDevice device = btAdapter.getRemoteDevice(macAddress);
        ConnectRequest connectRequest = bleTelitManager.connect(device);
        connectRequest.timeout(nConnectTimeout);
        if (fnOnConnected != null && fnOnError != null) {
            connectRequest.done(new JavascriptOnConnectedCallback(fnOnConnected));
            connectRequest.fail(new JavascriptOnErrorCallback(fnOnError));
            connectRequest.enqueue();
        } else {
            connectRequest.await();
        }
    }

    @ScriptAllowed
    public void disconnect() {
        if (bleTelitManager != null)
            bleTelitManager.disconnect().enqueue();
    }

    @ScriptAllowed
    public void write(Object... params) throws IOException, InterruptedException, DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        Utils.CheckNullParameters("Write", params);
        Utils.CheckIncorrectParamCount("Write", params, 1);
        writeValue(params[0]);
    }

    @ScriptAllowed
    public void setNotificationCallback(Object... params) throws IOException {
        Utils.CheckIncorrectParamCount("SetNotificationCallback", params, 2);
        String uuid = StringUtils.SafeToString(params[0], null);
        Function jsCallback = (Function) params[1];
        if (TextUtils.isEmpty(uuid))
            throw new IllegalArgumentException("SetNotificationCallback" + "(): Empty UUID argument");
        if (jsCallback == null)
            throw new IllegalArgumentException("SetNotificationCallback" + "(): Empty callback argument");
        BluetoothGattCharacteristic characteristic = bleTelitManager.getCharacteristics().get(uuid);
        if (characteristic == null)
            throw new IOException("SetNotificationCallback" + "(): Gatt characteristic not found");
        bleTelitManager.setNotificationCallback(characteristic).with(new JavascriptReadCallback(jsCallback));
        bleTelitManager.enableNotifications(characteristic).enqueue();
    }

    @ScriptAllowed
    public String readString(Object... params) throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        Utils.CheckIncorrectParamCount("ReadString", params, 2);
        final Function jsCallback = Utils.SafeGetParameter(params, 0, null);
        final String retval = bleTelitManager.readString(jsCallback);
        return retval == null ? "" : retval.endsWith("\r\n") ? retval.substring(0, retval.length() - 2) : retval;
    }

    @ScriptAllowed
    public int readUint8(Object... params) throws DeviceDisconnectedException, RequestFailedException, InvalidRequestException, BluetoothDisabledException {
        Utils.CheckIncorrectParamCount("ReadUint8", params, 2);
        final Function jsCallback = Utils.SafeGetParameter(params, 0, null);
        return bleTelitManager.readUint8(jsCallback);
    }

    @Override
    public Object call(org.mozilla.javascript.Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new BleSerialPort(this.context, appData);
    }

    @Override
    public IRuntimeScope getScope() {
        throw new UnsupportedOperationException(BleSerialPort.class.getSimpleName() + " is not available on VBScript");
    }

    @Override
    public Object Invoke(String s, int i, Object[] objects) {
        throw new UnsupportedOperationException(BleSerialPort.class.getSimpleName() + " is not available on VBScript");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String s) {
        throw new UnsupportedOperationException(BleSerialPort.class.getSimpleName() + " is not available on VBScript");
    }

    @Override
    public Object GetPropertyManager(String s, Object[] objects) {
        throw new UnsupportedOperationException(BleSerialPort.class.getSimpleName() + " is not available on VBScript");
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
        if (jsScanCallback == null)
            return;
        try {
            String name = bluetoothDevice.getName();
            String address = bluetoothDevice.getAddress();
            invokeCallback(jsScanCallback, name == null ? "" : name, address == null ? "" : address);
            btAdapter.stopLeScan(this);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public String getName() {
        return BleSerialPort.class.getSimpleName();
    }
}
