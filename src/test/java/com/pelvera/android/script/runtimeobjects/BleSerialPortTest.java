package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.ble.BleTelitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The reserved bleSerial object as a script uses it, over Nordic's BLE library and Robolectric's
 * GATT shadow. Only the connection request is checked: the library's service discovery and
 * set-up do not complete over the shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSerialPortTest {

	private static final String ADDRESS = "AA:BB:CC:DD:EE:01";

	private static XoneDataObject load() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Puertos\" sql=\"SELECT * FROM gen_Puertos\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/>"
				+ "<onconnect><script language=\"javascript\"><![CDATA[var o = self; bleSerial.connect({macAddress: '" + ADDRESS + "',"
				+ " onConnected: function() { o.setValue('NAME', 'connected'); }, onError: function(d, n) { o.setValue('NAME', 'error ' + n); }});]]></script></onconnect>"
				+ "</coll>",
				"CREATE TABLE gen_Puertos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)");
		return app.GetCollection("Puertos").CreateObject();
	}

	private static Object field(Class<?> klass, Object obj, String sName) throws Exception {
		Field field = klass.getDeclaredField(sName);
		field.setAccessible(true);
		return field.get(obj);
	}

	private static void idle(int nMillis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nMillis));
	}

	@Test
	public void connectFromScriptSwitchesBluetoothOnAndOpensGattToTheDevice() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		XoneDataObject obj = load();
		obj.ExecuteNode("onconnect");
		assertTrue(adapter.isEnabled());
		Object manager = field(BleSerialPort.class, xoneApp.get().GetReservedObject("BleSerial"), "bleTelitManager");
		Object handler = ((BleTelitManager) manager).getGattCallback();
		BluetoothGatt gatt = null;
		for (int i = 0; i < 50 && gatt == null; i++) {
			idle(100);
			gatt = (BluetoothGatt) field(Class.forName("no.nordicsemi.android.ble.BleManagerHandler"), handler, "bluetoothGatt");
		}
		assertNotNull("no GATT connection requested", gatt);
		assertEquals(ADDRESS, gatt.getDevice().getAddress());
	}
}
