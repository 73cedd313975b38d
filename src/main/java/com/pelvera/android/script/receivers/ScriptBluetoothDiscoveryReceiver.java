/*
 * Adds each newly found Bluetooth device to a live selector screen's list at most once, keyed by
 * hardware address. Only ACTION_FOUND broadcasts are used. The screen is held weakly and skipped
 * once it is gone or destroyed, and the list is redrawn after each addition.
 */
package com.pelvera.android.script.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.adapters.BluetoothListViewAdapter;

import java.lang.ref.WeakReference;

public class ScriptBluetoothDiscoveryReceiver extends BroadcastReceiver {

	private final WeakReference<BluetoothDeviceSelector> weakReferenceActivity;

	public ScriptBluetoothDiscoveryReceiver(final BluetoothDeviceSelector activity) {
		super();
		weakReferenceActivity  = new WeakReference<>(activity);
	}

	@Nullable
	private BluetoothDeviceSelector getActivity() {
		// The weak reference lets the screen be collected while the receiver is still registered;
		// isDestroyed is only checked from API 17, where it exists.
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
		final BluetoothDeviceSelector activity = getActivity();
		if (activity == null) {
			return;
		}

		final BluetoothListViewAdapter adapter = activity.getAdapter();
		if (adapter == null) {
			return;
		}

		final String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			if (device == null) {
				return;
			}

			// A null address becomes a single space so that the compareTo in the loop has a
			// non-null argument.
			String sId = device.getAddress();
			if (sId == null) {
				sId = " ";
			}

			// Linear scan for the address: with three items and a match at index 1, the loop stops
			// there and the device is not added again.
			boolean bFound = false;
			final int iCount = adapter.getItemCount();
			for(int i = 0; i < iCount; i++) {
				if (adapter.getItem(i).getAddress().compareTo(sId) == 0) {
					bFound = true;
					break;
				}
			}

			if (!bFound) {
				adapter.addDevice(device);
				adapter.notifyDataSetChanged();
			}

			return;
		}
	}
}
