/*
 * Keeps a Bluetooth device list on screen up to date during discovery. Each broadcast is first
 * checked against four Bluetooth actions, then against a live selector screen that has a list
 * adapter. When discovery finishes it is started again, so scanning goes on for as long as the
 * screen is alive. Found, renamed or reclassed devices are passed to the adapter.
 */
package com.pelvera.android.script.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.adapters.BluetoothListViewAdapter;

import java.lang.ref.WeakReference;

public class BluetoothDiscovery extends BroadcastReceiver {
	
	/**
	 * Held weakly so that a registered receiver does not keep a closed screen in memory.
	 */
	private final WeakReference<BluetoothDeviceSelector> weakReferenceActivity;

	public BluetoothDiscovery(@NonNull final BluetoothDeviceSelector activity) {
		super();
		weakReferenceActivity  = new WeakReference<>(activity);
	}

	@Nullable
	private BluetoothDeviceSelector getActivity() {
		final BluetoothDeviceSelector activity = weakReferenceActivity.get();
		if (activity == null) {
			return null;
		}

		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				&& (activity.isDestroyed())) {
			return null;
		}

		return activity;
	}

	@Override
	public void onReceive(final Context context, @NonNull final Intent intent) {
		final String action = intent.getAction();
		if (!isBluetoothBroadcast(action)) {
			return;
		}
		
		final BluetoothDeviceSelector activity = getActivity();
		if (activity == null) {
			return;
		}
		
		final BluetoothListViewAdapter adapter = activity.getAdapter();
		if (adapter == null) {
			return;
		}
		
		// For ACTION_DISCOVERY_FINISHED there is no device extra, so this branch restarts the scan
		// and returns before the device lookup; getDefaultAdapter is null on hardware without
		// Bluetooth.
		if ((!TextUtils.isEmpty(action)) &&
	        (action.compareTo(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) == 0)) {

			final BluetoothAdapter adapt = BluetoothAdapter.getDefaultAdapter();
			if (adapt != null) {
				adapt.startDiscovery();

			}
			return;
		}
		
		final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device == null) {
			return;
		}

		adapter.addDevice(device);
	}
	
	/**
	 * Returns true only for the four handled actions: ACTION_NAME_CHANGED sets valid to 2 and
	 * yields true, while any other action leaves it at -1. The empty check comes first because a
	 * switch on a null String throws.
	 */
	private boolean isBluetoothBroadcast(@Nullable final String action) {
		if (TextUtils.isEmpty(action)) {
			return false;
		}

		byte valid = -1;
		switch (action) {
			case BluetoothDevice.ACTION_FOUND:
				valid = 0;
				break;
			case BluetoothDevice.ACTION_CLASS_CHANGED:
				valid = 1;
				break;
			case BluetoothDevice.ACTION_NAME_CHANGED:
				valid = 2;
				break;
			case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
				valid = 3;
				break;
		}

		return (valid == 0) || (valid == 1) || (valid == 2) || (valid == 3);

	}
}
