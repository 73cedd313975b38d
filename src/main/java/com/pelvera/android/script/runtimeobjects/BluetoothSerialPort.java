/*
 * Exposes an RFCOMM serial link to a remote Bluetooth device, callable from Rhino JavaScript and
 * from a VBScript-style runtime. JavaScript reaches the public methods through function properties
 * built from the list of @ScriptAllowed methods, while the other runtime goes through Invoke,
 * which dispatches on the lowercased name. The target MAC address comes from SetMacAddress, from
 * Connect's argument, or from the "address" saved in Bluetooth preferences after the last
 * successful connection. Connect must open the streams before Write and the read methods use them;
 * these hand each I/O call to a worker thread bounded by the shared nTimeout. Any failure in Write
 * or a read disconnects, which clears the streams, socket, adapter and MAC address together.
 */
package com.pelvera.android.script.runtimeobjects;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.exceptions.ConnectionException;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The object is also a function: calling it from script yields a new, independent port that shares
 * only the application context and app data.
 */
@ScriptAllowed
public class BluetoothSerialPort extends BaseFunction implements IRuntimeObject {

	/**
	 * The service record UUID given to createInsecureRfcommSocketToServiceRecord in connect; it is
	 * the well-known Serial Port Profile identifier.
	 */
	public static final UUID UUID_BLUETOOTH_SERIAL_PORT = UUID
			.fromString("00001101-0000-1000-8000-00805f9b34fb");
	/**
	 * Set lazily by initBluetoothAdapter and nulled by dispose, so the first call after a
	 * disconnect looks up the adapter again.
	 */
	private BluetoothAdapter btAdapter;
	private BluetoothDevice bluetoothDevice;
	private BluetoothSocket bluetoothSocket;
	private InputStream is;
	private OutputStream os;
	/**
	 * setMacAddress and connect check it with checkBluetoothAddress, but the preference fallback
	 * in isDevicePaired and pairDevice stores the saved value unchecked.
	 */
	private String sMacAddress;
	/**
	 * Filled by bluetoothDeviceDiscoveryReceiver during a discovery, cleared when each discovery
	 * starts and by dispose; both discovery getters read it.
	 */
	private final ArrayList<BluetoothDeviceScript> lstFoundBluetoothDevices = new ArrayList<>();
	/**
	 * Last adapter state reported by bluetoothStateReceiver; doEnableBluetooth resets it to 0
	 * before enabling so an earlier STATE_ON is not taken as the answer.
	 */
	private int nBluetoothState = 0;
	/**
	 * Milliseconds that runSyncThread waits for a read or write; any value of 0 or less means it
	 * waits until the worker ends.
	 */
	private long nTimeout = -1;
	private final Context context;
	private final IXoneApp appData;
	private final static String TAG = "BluetoothSerialPort";
	/**
	 * Type info for the VBScript-style runtime, keyed by lowercase name so GetTypeInfo can match
	 * case-insensitively.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	/**
	 * Collected once for the class; addJavascriptFunctions turns each entry into a JavaScript
	 * function property on every instance.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection
			.SafeGetAnnotatedMethods(BluetoothSerialPort.class,
					ScriptAllowed.class);

	public BluetoothSerialPort(Context context, IXoneApp appData) {
		// The application context outlives any activity; preferences, broadcast receivers and the
		// selector activity all go through it.
		this.context = context.getApplicationContext();
		this.appData = appData;
		this.addJavascriptFunctions();
	}

	/**
	 * Arguments are ignored; each call yields a port with no MAC address, streams or timeout of
	 * its own yet.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context jsContext, Scriptable scope, Scriptable thisObj, Object[] params) {
		return new BluetoothSerialPort(context, this.appData);
	}

	/**
	 * For each allowed method, puts a property named after it whose call forwards the script
	 * arguments to RuntimeObjectTools.invokeJsMethod with this instance, so port.connect(...) in
	 * JavaScript reaches connect above.
	 */
	private void addJavascriptFunctions() {
		if (BluetoothSerialPort.lstScriptAllowedMethods.size() <= 0)
			return;

		for (final Method method : BluetoothSerialPort.lstScriptAllowedMethods) {
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
				@Override
				public Object call(org.mozilla.javascript.Context jsContext, Scriptable scope, Scriptable thisObj, Object[] params) {
					return RuntimeObjectTools.invokeJsMethod(BluetoothSerialPort.this, method, params);
				}
			});
		}
	}

	@Override
    public IRuntimeScope getScope() {
        // Relies on appData also implementing IScriptRuntime; if it does not, the cast throws
        // ClassCastException.
        return ((IScriptRuntime) appData).getCurrentScope();
    }

	/**
	 * No entry exists for ReadBuffer, so GetTypeInfo gives null for it and it is reachable only
	 * from JavaScript.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
		Hashtable<String, IRuntimeTypeInfo> ret = new Hashtable<String, IRuntimeTypeInfo>();

		XoneVBSTypeInfoHolder func = new XoneVBSTypeInfoHolder("SetMacAddress",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		func.AddParam("macaddress", RuntimeParameterType.RTTI_PARAM_STRING, false);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("IsDevicePaired",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("PairDevice",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("IsEnabled",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("Enable",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("Disable",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("Connect",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		func.AddParam("macaddress", RuntimeParameterType.RTTI_PARAM_STRING, true);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("SetTimeout",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		func.AddParam("timeout", RuntimeParameterType.RTTI_PARAM_LONG, false);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("SelectBluetoothDevice",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("GetDiscoverableBluetoothDevices",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("Write",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		func.AddParam("data", RuntimeParameterType.RTTI_PARAM_STRING, false);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("Read",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		func.AddParam("readbuffersize", RuntimeParameterType.RTTI_PARAM_LONG, false);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("ReadAll",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("GetAvailableBytes",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("Disconnect",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("Sleep",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		func = new XoneVBSTypeInfoHolder("IsOpen",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ret.put(func.getName().toLowerCase(), func);

		return ret;
	}

	@Override
	public Object Invoke(String name, int idKind, Object[] args) throws Exception {
		final String sLowerName = name.toLowerCase();
		if (sLowerName.compareTo("setmacaddress") == 0)
			return setMacAddress(args);
		else if (sLowerName.compareTo("isdevicepaired") == 0)
			return isDevicePaired();
		else if (sLowerName.compareTo("pairdevice") == 0)
			return pairDevice();
		else if (sLowerName.compareTo("isenabled") == 0)
			return isEnabled();
		else if (sLowerName.compareTo("enable") == 0)
			return enable();
		else if (sLowerName.compareTo("disable") == 0)
			return disable();
		else if (sLowerName.compareTo("connect") == 0)
			return connect(args);
		else if (sLowerName.compareTo("settimeout") == 0)
			return setTimeout(args);
		else if (sLowerName.compareTo("selectbluetoothdevice") == 0)
			return selectBluetoothDevice();
		else if (sLowerName.compareTo("getdiscoverablebluetoothdevices") == 0)
			return getDiscoverableBluetoothDevicesVbs();
		else if (sLowerName.compareTo("write") == 0)
			return write(args);
		else if (sLowerName.compareTo("read") == 0)
			return read(args);
		else if (sLowerName.compareTo("readall") == 0)
			return readAll();
		else if (sLowerName.compareTo("getavailablebytes") == 0)
			return getAvailableBytes();
		else if (sLowerName.compareTo("disconnect") == 0)
			return disconnect();
		else if (sLowerName.compareTo("sleep") == 0)
			return sleep(args);
		else if (sLowerName.compareTo("isopen") == 0)
			return isOpen();
		else {
			// Unknown names, including readbuffer, end here with the object name from getName in
			// the message.
			throw new IllegalArgumentException(getName()
					+ ": Function/method/property " + name + " not implemented.");
		}
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name) {
		name = name.toLowerCase();
		if (lstTypeInfoList.containsKey(name))
			return lstTypeInfoList.get(name);
		return null;
	}

	@ScriptAllowed
	public BluetoothSerialPort setMacAddress(Object...params) {
		final String sMETHOD = "SetMacAddress";
		Utils.CheckNullParameters(sMETHOD, params);
		Utils.CheckIncorrectParamCount(sMETHOD, params, 1);
		final String sMacAddress = StringUtils.SafeToString(params[0], null);
		if (TextUtils.isEmpty(sMacAddress))
			throw new IllegalArgumentException(sMETHOD + "(): Empty bluetooth MAC address");
		isValidBluetoothMacAddress(sMETHOD, sMacAddress);
		this.sMacAddress = sMacAddress;
		return this;
	}

	@ScriptAllowed
	public boolean isDevicePaired() throws Exception {
		final String sMETHOD = "IsDevicePaired";
		if (TextUtils.isEmpty(sMacAddress)) {
			final SharedPreferences shaPrefs = RuntimeObjectTools.getBluetoothPreferences(this.context);
			this.sMacAddress = shaPrefs.getString("address", null);
			if (TextUtils.isEmpty(this.sMacAddress))
				throw new IllegalStateException(sMETHOD + "(): MAC address not set yet");
		}
		doEnableBluetooth(sMETHOD);
		final Set<BluetoothDevice> setList = btAdapter.getBondedDevices();
		if (setList != null && setList.size() > 0) {
			for (final BluetoothDevice device : setList) {
				if (device == null) continue;
				final String sAddress = device.getAddress();
				if (!TextUtils.isEmpty(sAddress) && sMacAddress.equals(sAddress))
					return true;
			}
		}
		return false;
	}

	@ScriptAllowed
	public BluetoothSerialPort pairDevice() throws Exception {
		final String sMETHOD = "PairDevice";
		if (TextUtils.isEmpty(sMacAddress)) {
			final SharedPreferences shaPrefs = RuntimeObjectTools.getBluetoothPreferences(this.context);
			this.sMacAddress = shaPrefs.getString("address", null);
			if (TextUtils.isEmpty(this.sMacAddress))
				throw new IllegalStateException(sMETHOD + "(): MAC address not set yet");
		}
		doEnableBluetooth(sMETHOD);
		BluetoothDevice bluetoothDevice = btAdapter.getRemoteDevice(sMacAddress);
		if (bluetoothDevice == null)
			throw new NullPointerException(sMETHOD + "(): Cannot obtain BluetoothDevice for MAC address " + this.sMacAddress);
		boolean bRet = false;
		// createBond is public from API 19; older versions reach the same hidden method by
		// reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			bRet = bluetoothDevice.createBond();
		} else {
			Method method = WrapReflection.SafeGetMethod(BluetoothDevice.class, "createBond");
			if (method == null)
				throw new NullPointerException(sMETHOD + "(): Cannot obtain method BluetoothDevice.createBond()");
			bRet = (Boolean) WrapReflection.UnsafeInvoke(bluetoothDevice, method);
		}
		if (!bRet)
			throw new IOException(sMETHOD + "(): Cannot pair device with MAC address " + this.sMacAddress);
		return this;
	}

	@ScriptAllowed
	public boolean isEnabled() throws Exception {
		initBluetoothAdapter("IsEnabled");
		return (btAdapter != null) ? btAdapter.isEnabled() : false;
	}

	@ScriptAllowed
	public BluetoothSerialPort enable() throws Exception {
		initBluetoothAdapter("Enable");
		doEnableBluetooth("Enable");
		return this;
	}

	@ScriptAllowed
	public BluetoothSerialPort disable() throws Exception {
		initBluetoothAdapter("Disable");
		if (btAdapter != null)
			btAdapter.disable();
		return this;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	@ScriptAllowed
	public BluetoothSerialPort connect(Object... params) throws Exception {
		String macAddressByParameter = null;
		// Only a single argument counts; zero arguments or more than one fall through to the
		// stored or saved address.
		if (params != null && params.length == 1)
			macAddressByParameter = StringUtils.SafeToString(params[0]);
		final SharedPreferences shaPrefs = RuntimeObjectTools.getBluetoothPreferences(this.context);
		if (!TextUtils.isEmpty(macAddressByParameter)) {
			this.sMacAddress = macAddressByParameter;
		} else if (TextUtils.isEmpty(this.sMacAddress)) {
			// Attempt to obtain MAC address from last connected device
			this.sMacAddress = shaPrefs.getString("address", null);
		}
		// One way or another, MAC Address is null or empty
		if (TextUtils.isEmpty(this.sMacAddress))
			throw new IllegalArgumentException("Connect(): Empty MAC address");
		isValidBluetoothMacAddress("Connect", this.sMacAddress);
		doEnableBluetooth("Connect");
		isBluetoothReady("Connect");
		// Cancel any running discovery first
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
			// Cancellation is asynchronous, so the code waits 300 ms and then polls every 100 ms
			// with no upper bound until discovery has stopped, since an ongoing discovery slows
			// connection setup.
			Thread.sleep(300);
			while (btAdapter.isDiscovering()) {
				Thread.sleep(100);
			}
		}
		this.bluetoothDevice = btAdapter.getRemoteDevice(this.sMacAddress);
		// The insecure variant opens the RFCOMM channel without requiring an authenticated,
		// encrypted link.
		this.bluetoothSocket = bluetoothDevice
				.createInsecureRfcommSocketToServiceRecord(UUID_BLUETOOTH_SERIAL_PORT);
		try {
			// Blocks the calling thread until the link is up or fails; any failure is wrapped with
			// the MAC address in the message.
			bluetoothSocket.connect(); // this method is blocking
		} catch (Exception ex) {
			throw new ConnectionException("Connection with device " + this.sMacAddress + " has failed", ex);
		}
		Utils.DebugLog("XoneAndroidFramework", "Connect(): Connection to device " + this.sMacAddress + " completed successfully");
		try {
			is = bluetoothSocket.getInputStream();
			os = bluetoothSocket.getOutputStream();
			// The saved name and address let later connect, isDevicePaired and pairDevice calls
			// work without a MAC address; commit writes them synchronously.
			SharedPreferences.Editor shaEdit = shaPrefs.edit();
			shaEdit.putString("name", this.bluetoothDevice.getName());
			shaEdit.putString("address", this.bluetoothDevice.getAddress());
			shaEdit.commit();
		} catch (Exception ex) {
			Utils.DebugLog("XoneAndroidFramework", "Connect(): Cannot obtain input or output streams, disconnecting device");
			// Closes the socket and resets all state before rethrowing, so isOpen reports false
			// afterwards.
			disconnect();
			throw ex;
		}
		return this;
	}

	@ScriptAllowed
	public BluetoothSerialPort setTimeout(Object... params) {
		final String sMETHOD = "SetTimeout";
		Utils.CheckNullParameters(sMETHOD, params);
		Utils.CheckIncorrectParamCount(sMETHOD, params, 1);
		this.nTimeout = NumberUtils.SafeToLong(params[0], -1);
		return this;
	}

	@ScriptAllowed
	public BluetoothSerialPort selectBluetoothDevice() throws Exception {
		final String sMETHOD = "SelectBluetoothDevice";
		doEnableBluetooth(sMETHOD);
		isBluetoothReady(sMETHOD);
		// Cancel any running discovery first
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
			while (btAdapter.isDiscovering()) {
				Thread.sleep(100);
			}
		}

		final Intent intent = new Intent(this.context, BluetoothDeviceSelector.class);
		// The context is the application context, not an activity, so the new-task flag is needed
		// to start an activity from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(intent);
		return this;
	}

	@ScriptAllowed
	public NativeArray getDiscoverableBluetoothDevices() throws Exception {
		doGetDiscoverableBluetoothDevices();
		BluetoothDeviceScript[] bluetoothDevices = new BluetoothDeviceScript[lstFoundBluetoothDevices.size()];
		for (int i = 0; i < lstFoundBluetoothDevices.size(); i++) {
			bluetoothDevices[i] = lstFoundBluetoothDevices.get(i);
		}
		return new NativeArray(bluetoothDevices);
	}

	@ScriptAllowed
	public boolean write(Object... params) throws Exception {
		final String sMETHOD = "Write";
		try {
			Utils.CheckNullParameters(sMETHOD, params);
			Utils.CheckIncorrectParamCount(sMETHOD, params, 1);
			isBluetoothReady(sMETHOD);
			Object oData = params[0];
			if (oData instanceof CharSequence) {
				final String sData = StringUtils.SafeToString(oData);
				runSyncThread(new WriteRunnable(this.os, sData.getBytes()), nTimeout);
			} else if (oData instanceof NativeObject) {
				final NativeObject njoData = (NativeObject) oData;
				final byte[] dataBuffer = RhinoUtils.SafeGetByteArray(njoData, "data", null);
				if (dataBuffer == null)
					throw new IllegalArgumentException(sMETHOD + "(): Empty data buffer");
				final int offset = RhinoUtils.SafeGetInt(njoData, "offset", 0);
				final int length = RhinoUtils.SafeGetInt(njoData, "endIndex", dataBuffer.length - offset);
				runSyncThread(new WriteRunnable(this.os, dataBuffer, offset, length), nTimeout);
			} else {
				throw new IllegalArgumentException(sMETHOD + "(): Unknown parameter type " + oData.getClass().getName());
			}
			return true;
		} catch (Exception ex) {
			disconnect();
			throw ex;
		}
	}

	@ScriptAllowed
	public String read(Object... params) throws Exception {
		final String sMETHOD = "Read";
		try {
			int nLen = Utils.SafeGetInteger(params, 0, 1);
			isBluetoothReady(sMETHOD);
			ReadRunnable oReadRunnable = new ReadRunnable(this.is, nLen);
			runSyncThread(oReadRunnable, nTimeout);
			return oReadRunnable.getResultString();
		} catch (Exception ex) {
			disconnect();
			throw ex;
		}
	}

	@ScriptAllowed
	public String readAll() throws Exception {
		final String sMETHOD = "ReadAll";
		try {
			isBluetoothReady(sMETHOD);
			// A size of -1 reads whatever is available, and nothing when no bytes are pending.
			final ReadRunnable oReadRunnable = new ReadRunnable(this.is, -1);
			runSyncThread(oReadRunnable, nTimeout);
			return oReadRunnable.getResultString();
		} catch (Exception ex) {
			disconnect();
			throw ex;
		}
	}

	@ScriptAllowed
	public int getAvailableBytes() throws IOException {
		if (this.is == null) return 0;
		return this.is.available();
	}

	@ScriptAllowed
	public NativeInt8Array readBuffer(Object... params) throws Exception {
		final String sMETHOD = "ReadBuffer";
		try {
			Utils.CheckNullParameters(sMETHOD, params);
			Utils.CheckIncorrectParamCount(sMETHOD, params, 1);
			int nLen = NumberUtils.SafeToInt(params[0], 0);
			isBluetoothReady(sMETHOD);
			ReadRunnable oReadRunnable = new ReadRunnable(this.is, nLen);
			runSyncThread(oReadRunnable, nTimeout);
			return TypeConverter
					.toJavascript(oReadRunnable.getResultBuffer());
		} catch (Exception ex) {
			disconnect();
			throw ex;
		}
	}

	@ScriptAllowed
	public BluetoothSerialPort sleep(Object... params) throws InterruptedException {
		final String sMETHOD = "Sleep";
		Utils.CheckNullParameters(sMETHOD, params);
		Utils.CheckIncorrectParamCount(sMETHOD, params, 1);
		long nLocalTimeout = NumberUtils.SafeToLong(params[0], 100L);
		Thread.sleep(nLocalTimeout);
		return this;
	}

	@ScriptAllowed
	public boolean isOpen() {
		return this.is != null && this.os != null;
	}

	@ScriptAllowed
	public BluetoothSerialPort disconnect() {
		this.dispose();
		return this;
	}

	/**
	 * Same discovery as the JavaScript getter, returned as a one-dimensional VBScript array
	 * variable.
	 */
	public XoneVBSVariable getDiscoverableBluetoothDevicesVbs() throws Exception {
		doGetDiscoverableBluetoothDevices();
		return toXOneVBScriptArray("GetDiscoverableBluetoothDevices", lstFoundBluetoothDevices);
	}

	/**
	 * Stops any running discovery, clears earlier results and registers the receiver before
	 * startDiscovery so that ACTION_FOUND broadcasts from the start are caught. The 100 ms pause
	 * gives the asynchronous start time before isDiscovering is polled; the loop then blocks until
	 * discovery ends and the receiver is removed.
	 */
	private void doGetDiscoverableBluetoothDevices() throws Exception {
		doEnableBluetooth("GetDiscoverableBluetoothDevices");
		isBluetoothReady("GetDiscoverableBluetoothDevices");
		// Stop currently running discovery first
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
			while (btAdapter.isDiscovering()) {
				Thread.sleep(100);
			}
		}
		lstFoundBluetoothDevices.clear();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.context.registerReceiver(this.bluetoothDeviceDiscoveryReceiver, filter);
		btAdapter.startDiscovery();
		Thread.sleep(100);
		while (btAdapter.isDiscovering()) {
			Thread.sleep(100);
		}
		this.context.unregisterReceiver(this.bluetoothDeviceDiscoveryReceiver);
	}

	/**
	 * Sizes the variable from the list, then reuses the same one-element subscript array as the
	 * index for each assignment. For three devices, the variable is created with size 3 and
	 * elements 0, 1 and 2 are assigned in turn. An assignment that throws is printed and its slot
	 * left unassigned.
	 */
	private static XoneVBSVariable toXOneVBScriptArray(@NonNull String sVariableName, @NonNull List<?> objects) {
		final int[] subscriptValue = new int[]{objects.size()};
		final XoneVBSVariable ret = new XoneVBSVariable(sVariableName + ".result", subscriptValue, null);
		int i = 0;
		for (final Object obj : objects) {
			try {
				subscriptValue[0] = i;
				ret.GetEvaluator(subscriptValue).AssignValue(obj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			i++;
		}
		return ret;
	}

	/**
	 * Throws instead of returning a result, so callers just call it before using the address.
	 */
	private void isValidBluetoothMacAddress(String sMethod, String sMacAddress) {
		if (!BluetoothAdapter.checkBluetoothAddress(sMacAddress))
			throw new IllegalArgumentException(sMethod + "(): Invalid MAC address");
	}

	/**
	 * Checks the default adapter directly rather than the cached field: no adapter throws
	 * UnsupportedOperationException, a disabled one IllegalStateException.
	 */
	private static void isBluetoothReady(@NonNull String sMethod) {
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null)
			throw new UnsupportedOperationException(sMethod + "(): Bluetooth adapter not found!");
		if (!btAdapter.isEnabled())
			throw new IllegalStateException(sMethod + "(): Bluetooth adapter is not enabled!");
	}

	@SuppressLint("InlinedApi")
	private void doEnableBluetooth(@NonNull String sMethod) throws Exception {
		initBluetoothAdapter(sMethod);
		if (!btAdapter.isEnabled()) {
			nBluetoothState = 0;
			final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			this.context.registerReceiver(bluetoothStateReceiver, filter);
			if (!btAdapter.enable()) {
				this.context.unregisterReceiver(bluetoothStateReceiver);
				throw new IllegalStateException(sMethod + "(): Error, unable to activate bluetooth adapter!");
			}
			final int TIMEOUT_MILLISECONDS = 100;
			final int MAX_ATTEMPTS = 100;
			for (int i = 0; i < MAX_ATTEMPTS; i++) {
				if (nBluetoothState == BluetoothAdapter.STATE_ON) {
					this.context.unregisterReceiver(bluetoothStateReceiver);
					return;
				}
				Thread.sleep(TIMEOUT_MILLISECONDS);
			}
			this.context.unregisterReceiver(bluetoothStateReceiver);
			// Only reached if enable() returned TRUE but no STATE_ON broadcast was received in time
			throw new IllegalStateException(sMethod + "(): Error, cannot enable bluetooth adapter");
		}
	}

	/**
	 * On the UI thread the default adapter is fetched directly; otherwise the lookup runs on the
	 * UI thread while this thread waits, and the result comes back through getResult. Either way a
	 * missing adapter throws.
	 */
	private void initBluetoothAdapter(@NonNull String sMethod) throws Exception {
		if (this.btAdapter == null) {
			if (Utils.isUiThread()) {
				this.btAdapter = BluetoothAdapter.getDefaultAdapter();
			} else {
				this.btAdapter = (BluetoothAdapter) Utils.runOnUiThreadAndWait(new RunnableWithException() {
					@Override
					public void run() {
						btAdapter = BluetoothAdapter.getDefaultAdapter();
					}

					@Override
					@SuppressWarnings("unchecked")
					public <T> T getResult() {
						return (T) btAdapter;
					}
				});
			}
		}
		if (this.btAdapter == null)
			throw new UnsupportedOperationException(sMethod + "(): Error, bluetooth adapter not found!");
	}

	/**
	 * Runs the I/O on a new thread and polls it every 100 ms. With nTimeout 250, the loop sleeps
	 * at elapsed 0, 100 and 200, so it gives up after about 300 ms. A worker still running is
	 * interrupted and an IOException is thrown; otherwise any exception the worker stored is
	 * rethrown on the calling thread.
	 */
	private void runSyncThread(RunnableException r, long nTimeout) throws Exception {

		Thread t = new Thread(r);
		t.start();

		if (nTimeout <= 0) {
			// Without a timeout, always wait until the operation finishes
			while (t.isAlive()) {
				sleepMilliseconds(100);
			}
		} else {
			// Otherwise wait at most nTimeout milliseconds
			int nElapsedTime = 0;
			while (t.isAlive() && nElapsedTime < nTimeout) {
				nElapsedTime += 100;
				sleepMilliseconds(100);
			}
			// The operation timed out, interrupt the worker thread
			if (t.isAlive()) {
				// A timed-out operation ends with an IOException. The calling method then
				// disconnects the port, which closes the stream still held by the worker thread.
				t.interrupt();
				throw new IOException("Operation timed out after " + nTimeout + " ms");
			}
		}

		Exception ex = r.getException();
		if (ex != null) throw ex;
	}

	/**
	 * Interrupts are printed and swallowed, so the polling loops in runSyncThread keep going.
	 */
	private static void sleepMilliseconds(long milliseconds) {
		try {
			TimeUnit.MILLISECONDS.sleep(milliseconds);
		} catch (InterruptedException intex) {
			intex.printStackTrace();
		}
	}

	/**
	 * Clears the adapter and MAC address too. The next call looks up the adapter again and falls
	 * back to the saved address. The streams are set to null as well.
	 */
	public void dispose() {
		// Reached from disconnect and from the failure paths of connect, write and the read
		// methods.
		Utils.closeSafely(this.is, this.os);
		this.is = null;
		this.os = null;
		Utils.closeSafely(this.bluetoothSocket);
		this.bluetoothSocket = null;
		this.lstFoundBluetoothDevices.clear();
		this.btAdapter = null;
		this.bluetoothDevice = null;
		this.sMacAddress = null;
	}

	/**
	 * Any other action resets the state to 0, and a missing state extra yields ERROR, so neither
	 * can be mistaken for STATE_ON.
	 */
	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

		@SuppressLint("InlinedApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!TextUtils.isEmpty(action) && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				nBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			} else {
				nBluetoothState = 0;
			}
		}
	};

	/**
	 * Each ACTION_FOUND appends the device without checking for duplicates, so a device reported
	 * twice appears twice.
	 */
	private final BroadcastReceiver bluetoothDeviceDiscoveryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (TextUtils.isEmpty(action)) return;
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Discovery has found a device. Get the BluetoothDevice
				// object and its info from the Intent.
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				lstFoundBluetoothDevices
						.add(new BluetoothDeviceScript(appData, device));
			}
		}
	};

	/**
	 * Runnable.run cannot throw checked exceptions, so workers keep theirs for runSyncThread to
	 * rethrow.
	 */
	private interface RunnableException extends Runnable {
		Exception getException();
	}

	/**
	 * Makes one write call for the given slice; the exception, if any, is stored rather than
	 * thrown.
	 */
	private static class WriteRunnable implements RunnableException {
		private Exception ex = null;
		private final OutputStream os;
		private final byte[] dataBuffer;
		private final int nOffset;
		private final int nLength;

		public WriteRunnable(@NonNull OutputStream os, @NonNull byte[] dataBuffer) {
			this.os = os;
			this.dataBuffer = dataBuffer;
			this.nOffset = 0;
			this.nLength = dataBuffer.length;
		}

		public WriteRunnable(@NonNull OutputStream os, @NonNull byte[] dataBuffer, int nOffset, int nLength) {
			this.os = os;
			this.dataBuffer = dataBuffer;
			this.nOffset = nOffset;
			this.nLength = nLength;
		}

		@Override
		public void run() {
			try {
				os.write(this.dataBuffer, this.nOffset, this.nLength);
			} catch (Exception exUnknown) {
				this.ex = exUnknown;
			}
		}

		@Override
		@Nullable
		public Exception getException() {
			return this.ex;
		}
	}

	/**
	 * Accepts a size of -1 (read what is pending) or a positive maximum; 0 and values below -1 are
	 * rejected at construction.
	 */
	private static class ReadRunnable implements RunnableException {
		private final InputStream is;
		private final int nSize;
		private byte[] resultBuffer;
		private Exception ex = null;

		public ReadRunnable(@NonNull InputStream is, int nSize) {
			this.is = is;
			this.nSize = nSize;
			if (nSize == 0)
				throw new IllegalArgumentException("Size cannot be 0");
			if (nSize < -1)
				throw new IllegalArgumentException("Size must be -1 or greater than zero");
		}

		@Override
		public void run() {
			try {
				if (nSize == -1) {
					// Read the complete info from input stream, checking available bytes when possible
					int nAvailableBytes = this.is.available();
					if (nAvailableBytes <= 0) {
						// No bytes reported as available, read byte by byte while bytes are pending,
						// so an open link with nothing to read returns at once
						ByteArrayBuffer baBuffer = new ByteArrayBuffer(0);
						int nReadByte;
						// The loop stops as soon as available() reports 0, so this path only
						// drains buffered bytes and returns at once when nothing is pending.
						while (this.is.available() > 0 && (nReadByte = this.is.read()) != -1) {
							baBuffer.append(nReadByte);
						}
						this.resultBuffer = baBuffer.toByteArray();
					} else {
						// Pre-allocate the exact size of array that we need to hold all available bytes
						this.resultBuffer = new byte[nAvailableBytes];
						// A single read may fill only part of the buffer; the buffer keeps its
						// full size either way.
						int read = this.is.read(resultBuffer);
						if (read == -1) {
							Utils.DebugLog("XoneAndroidFramework", "BluetoothSerialPort.ReadRunnable(): End of input stream reached");
						}
					}
				} else {
					// Read up to nSize bytes
					this.resultBuffer = new byte[nSize];
					// read blocks until at least one byte arrives or the stream ends, which is
					// where nTimeout limits the wait.
					int read = this.is.read(resultBuffer);
					if (read == -1) {
						Utils.DebugLog("XoneAndroidFramework", "BluetoothSerialPort.ReadRunnable(): End of input stream reached");
					}
				}
			} catch (Exception exUnknown) {
				this.ex = exUnknown;
			}
		}

		@NonNull
		public String getResultString() {
			if (this.resultBuffer != null && this.resultBuffer.length > 0)
				return new String(this.resultBuffer);
			return "";
		}

		@NonNull
		public byte[] getResultBuffer() {
			return this.resultBuffer == null ? new byte[0] : this.resultBuffer;
		}

		@Override
		public Exception getException() {
			return this.ex;
		}
	}

	@Override
	public Object GetPropertyManager(String element, Object[] params)
			throws XoneScriptException {
		// No property managers are provided; null is always returned.
		return null;
	}
	
	@Override
	public String getDefaultMethod() {
		return "";
	}
	
	@Override
	public String getName() {
		// Also used as the prefix of Invoke's not-implemented message.
		return "BluetoothSerialPort";
	}
}
