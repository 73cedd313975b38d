package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The reserved bleSerial object as a script uses it, over Nordic's BLE library and Robolectric's
 * GATT shadow, with the Telit peer played by the test: the test connects the link, offers the
 * service and sends notifications; the shadow answers the library's writes at once. The library
 * delays service discovery on a java.util.Timer (real time, not the looper), so the tests sleep
 * while they idle the main looper that gets the request callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSerialPortTest {

	private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
	/**
	 * The peer's notify/read characteristic; the notification callback and the blocking read both
	 * use it.
	 */
	private static final String TX = "00000002-0000-1000-8000-008025000000";

	private static String node(String sName, String sScript) {
		// The script keeps self as o so callbacks fired later by the library still write to this
		// object.
		return "<" + sName + "><script language=\"javascript\"><![CDATA[var o = self; " + sScript + "]]></script></" + sName + ">";
	}

	private static XoneDataObject load() throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Puertos\" sql=\"SELECT * FROM gen_Puertos\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/>"
				+ node("onconnect", "bleSerial.connect({macAddress: '" + ADDRESS + "',"
				+ " onConnected: function() { o.setValue('NAME', 'connected'); }, onError: function(n) { o.setValue('NAME', 'error ' + n); }});")
				+ node("onwrite", "bleSerial.setNotificationCallback('" + TX + "', function(s) { o.setValue('NAME', 'got ' + s); }); bleSerial.write('PING');")
				+ node("onread", "o.setValue('NAME', 'read ' + bleSerial.readString(null, 0));")
				+ "</coll>",
				"CREATE TABLE gen_Puertos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)");
		return app.GetCollection("Puertos").CreateObject();
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	private static Object waitName(XoneDataObject obj) throws Exception {
		// About 250 rounds of idle plus 20 ms sleep, at least 5 s, waiting for a callback to set
		// NAME.
		for (int i = 0; i < 250 && obj.get("NAME") == null; i++)
			idle();
		return obj.get("NAME");
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String sUuid, int nProperties) {
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(sUuid), nProperties, 0);
		// 0x2902 is the standard client characteristic configuration descriptor, which must exist
		// before notifications on a characteristic can be enabled.
		characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	/** Runs the script's connect and answers it as the Telit peer with its four characteristics. */
	private static BluetoothGatt connect(XoneDataObject obj) throws Exception {
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic(service, "00000001-0000-1000-8000-008025000000", BluetoothGattCharacteristic.PROPERTY_WRITE);
		characteristic(service, TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ);
		characteristic(service, "00000003-0000-1000-8000-008025000000", BluetoothGattCharacteristic.PROPERTY_WRITE);
		characteristic(service, "00000004-0000-1000-8000-008025000000", BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE);
		// Connect must run first: the shadow GATT object the peer uses exists only after the
		// library opens it.
		obj.ExecuteNode("onconnect");
		idle();
		// The first GATT opened for this address, the one the script's connect created.
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().get(0);
		shadowOf(gatt).addDiscoverableService(service);
		// The service is added before the connection is announced, so the library finds it when
		// discovery runs.
		shadowOf(gatt).notifyConnection(ADDRESS);
		assertEquals("connected", waitName(obj));
		// Cleared so the next waitName waits for a new callback instead of returning "connected"
		// at once.
		obj.put("NAME", null);
		return gatt;
	}

	@Test
	public void writeAndNotificationThroughTheLibraryWithThePeer() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Starts with Bluetooth off; the assertion after connect shows that connect switched it
		// on.
		shadowOf(adapter).setEnabled(false);
		XoneDataObject obj = load();
		BluetoothGatt gatt = connect(obj);
		assertTrue(adapter.isEnabled());
		// the credits the manager grants once subscribed to the peer's
		assertArrayEquals(new byte[]{(byte) 250}, shadowOf(gatt).getLatestWrittenBytes());

		obj.ExecuteNode("onwrite");
		// Waits until the latest write is no longer the one-byte credit grant.
		for (int i = 0; i < 50 && shadowOf(gatt).getLatestWrittenBytes().length == 1; i++)
			idle();
		// The write adds CR LF and pads with zeros to 20 bytes: the 6 bytes of "PING\r\n", then 14
		// zeros.
		assertArrayEquals(Arrays.copyOf("PING\r\n".getBytes(StandardCharsets.UTF_8), 20), shadowOf(gatt).getLatestWrittenBytes());
		BluetoothGattCharacteristic tx = gatt.getService(UUID.fromString("0000fefb-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString(TX));
		// Calls the GATT callback directly, as the peer's notification would arrive.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, "PONG".getBytes(StandardCharsets.UTF_8));
		assertEquals("got PONG", waitName(obj));
	}

	@Test
	public void disconnectDuringABlockingReadFailsTheScript() throws Exception {
		final XoneDataObject obj = load();
		BluetoothGatt gatt = connect(obj);
		final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					obj.ExecuteNode("onread");
				} catch (Throwable e) {
					error.set(e);
				}
			}
		});
		thread.start();
		// the peer holds no value, so the shadow leaves the read unanswered
		for (int i = 0; i < 10; i++)
			idle();
		// The script is still blocked in readString because no value has arrived.
		assertTrue(thread.isAlive());
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		for (int i = 0; i < 250 && thread.isAlive(); i++)
			idle();
		// NAME stays null: the read threw, so setValue never ran.
		assertEquals(null, obj.get("NAME"));
		assertTrue(String.valueOf(error.get()), String.valueOf(error.get()).contains("DeviceDisconnectedException"));
	}
}
