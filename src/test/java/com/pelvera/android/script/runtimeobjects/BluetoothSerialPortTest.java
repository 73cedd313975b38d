/*
 * Drives the bluetoothSerial script object end to end on Robolectric's Bluetooth shadows. A first
 * script calls selectBluetoothDevice, which opens the selector activity; a faked ACTION_FOUND
 * broadcast fills the selector's list, and clicking the row picks the device. Later scripts run on
 * a background thread to connect, write, read or enable the adapter, while the test thread pumps
 * the main looper, feeds and drains the shadow socket, and waits for the worker to end. Any error
 * on the worker comes back to the test through an AtomicReference.
 */
package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The reserved bluetoothSerial object as a script uses it: the device chosen in the selector after
 * the shadowed adapter discovers it, then connect, write and read over the shadowed socket.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSerialPortTest {

	/**
	 * The fake device's address, used both by connect(address) and by the final remote-device
	 * check.
	 */
	private static final String ADDRESS = "00:11:22:33:AA:BB";

	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// These permissions are granted before any script runs, so the checks made by the selector
		// and the port find them already held.
		shadowOf(xoneApp.get()).grantPermissions("android.permission.ACCESS_COARSE_LOCATION",
				"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
	}

	/**
	 * Each call loads a new app whose Puertos collection has sScript in its onrun node; the CDATA
	 * section lets the script contain quotes and angle brackets.
	 */
	private static XoneDataObject load(String sScript) throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Puertos\" sql=\"SELECT * FROM gen_Puertos\" idfieldname=\"ID\">"
				+ "<prop name=\"NAME\" type=\"T\"/>"
				+ "<onrun><script language=\"javascript\"><![CDATA[" + sScript + "]]></script></onrun></coll>",
				"CREATE TABLE gen_Puertos (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), NAME TEXT)");
		return app.GetCollection("Puertos").CreateObject();
	}

	/**
	 * One polling step runs queued main-looper tasks and then sleeps so the worker thread can move
	 * on; a loop of 250 steps therefore waits at least five seconds.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	/** Runs the node off the UI thread, as the port's blocking calls need. */
	private static Thread run(final XoneDataObject obj, final AtomicReference<Throwable> error) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					obj.ExecuteNode("onrun");
				} catch (Throwable e) {
					// Catching every Throwable hands failures to the test thread through error
					// instead of losing them on the worker.
					error.set(e);
				}
			}
		});
		thread.start();
		return thread;
	}

	private static BluetoothSocket socket(Object port) throws Exception {
		// Reads the port's private socket by reflection; the field stays null until connect has
		// opened a socket, so polling it shows when the port is ready.
		Field field = BluetoothSerialPort.class.getDeclaredField("bluetoothSocket");
		field.setAccessible(true);
		return (BluetoothSocket) field.get(port);
	}

	@Test
	public void deviceChosenInSelectorIsConnectedWrittenAndRead() throws Exception {
		shadowOf(adapter).setEnabled(true);
		XoneDataObject obj = load("bluetoothSerial.selectBluetoothDevice();");
		// selectBluetoothDevice runs on the test thread, because here it only starts the selector
		// activity.
		obj.ExecuteNode("onrun");
		Intent intent = shadowOf(xoneApp.get()).getNextStartedActivity();
		assertEquals(BluetoothDeviceSelector.class.getName(), intent.getComponent().getClassName());
		// setup brings the selector to the resumed state, and discovery is under way by then.
		BluetoothDeviceSelector selector = Robolectric.buildActivity(BluetoothDeviceSelector.class, intent).setup().get();
		assertTrue(adapter.isDiscovering());

		BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName("Printer");
		// A fake discovery result; the selector's receiver adds the device when the looper is
		// idled.
		xoneApp.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		RecyclerView list = (RecyclerView) selector.findViewById(R.id.printer_selector_devices_list);
		// RecyclerView creates rows only during layout, so the list is measured and laid out by
		// hand before its rows are counted.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(1, list.getChildCount());
		// Clicking the row picks the device and closes the selector.
		list.getChildAt(0).performClick();
		assertTrue(selector.isFinishing());

		// connect() is given no address, so it must use the device picked in the selector, which
		// the last assertion checks against ADDRESS.
		obj = load("bluetoothSerial.connect(); bluetoothSerial.write('PING'); self.setValue('NAME', bluetoothSerial.read(4));");
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Thread thread = run(obj, error);
		// The reserved object behind the script's bluetoothSerial name, inspected for its socket.
		Object port = xoneApp.get().GetReservedObject("BluetoothSerial");
		// The wait ends early if the worker has died, so error can be reported at once.
		for (int i = 0; i < 250 && socket(port) == null && thread.isAlive(); i++)
			idle();
		BluetoothSocket socket = socket(port);
		assertNotNull("no socket opened: " + error.get(), socket);
		byte[] written = new byte[4];
		// The sink may return fewer bytes than asked for, so reads repeat until all four written
		// bytes have arrived.
		for (int n = 0; n < 4; )
			n += shadowOf(socket).getOutputStreamSink().read(written, n, 4 - n);
		assertEquals("PING", new String(written, StandardCharsets.UTF_8));
		// Feeding four bytes unblocks read(4) on the worker.
		shadowOf(socket).getInputStreamFeeder().write("PONG".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 250 && thread.isAlive(); i++)
			idle();
		assertEquals(null, error.get());
		assertEquals("PONG", obj.get("NAME"));
		assertEquals(ADDRESS, socket.getRemoteDevice().getAddress());
	}

	@Test
	public void readAllWithNothingPendingReturnsEmptyAtOnce() throws Exception {
		shadowOf(adapter).setEnabled(true);
		// readAll with nothing pending must return at once; the brackets make an empty result
		// visible as "[]".
		XoneDataObject obj = load("bluetoothSerial.connect('" + ADDRESS + "'); self.setValue('NAME', '[' + bluetoothSerial.readAll() + ']');");
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Thread thread = run(obj, error);
		for (int i = 0; i < 250 && thread.isAlive(); i++)
			idle();
		// A worker still alive after the polling means readAll blocked.
		assertTrue("ReadAll still waiting", !thread.isAlive());
		assertEquals(null, error.get());
		assertEquals("[]", obj.get("NAME"));
	}

	@Test
	public void bluetoothOffIsSwitchedOnAndMissingAdapterRefused() throws Exception {
		shadowOf(adapter).setEnabled(false);
		XoneDataObject obj = load("bluetoothSerial.enable(); self.setValue('NAME', 'on ' + bluetoothSerial.isEnabled());");
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		Thread thread = run(obj, error);
		// Waits until enable() on the worker has switched the adapter on; the port then waits for
		// the state broadcast.
		for (int i = 0; i < 100 && !adapter.isEnabled(); i++)
			idle();
		// This STATE_ON broadcast is what lets enable() return.
		xoneApp.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		for (int i = 0; i < 250 && thread.isAlive(); i++)
			idle();
		assertEquals(null, error.get());
		assertEquals("on true", obj.get("NAME"));

		// With Bluetooth unsupported the shadow has no default adapter, so a port built afresh in
		// the script finds none.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		obj = load("new BluetoothSerialPort().enable();");
		error.set(null);
		thread = run(obj, error);
		for (int i = 0; i < 250 && thread.isAlive(); i++)
			idle();
		assertNotNull(error.get());
		// The actual message is passed as the assertion text so that a failure shows it.
		assertTrue(String.valueOf(error.get().getMessage()), String.valueOf(error.get().getMessage()).contains("Enable(): Error, bluetooth adapter not found!"));
	}
}
