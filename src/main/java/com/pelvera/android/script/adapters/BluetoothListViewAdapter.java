/*
 * Shows Bluetooth devices as a RecyclerView list inside a BluetoothDeviceSelector and records the
 * one the user taps. Devices come in through addDevice, which keeps one row per address, and clear
 * empties the list. A tap either starts pairing, when the selector forces authentication and the
 * device is not bonded, or writes the device name and address to the Bluetooth preferences and
 * closes the activity. getBaseActivity returns null once the activity is destroyed, so each use of
 * the activity checks it first. Errors go to the activity's error dialog, or are printed when
 * there is no live activity.
 */
package com.pelvera.android.script.adapters;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.script.activities.DeviceSelectorBaseActivity;
import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.script.viewholders.DeviceListItemHolder;
import com.pelvera.android.script.views.DeviceListItem;
import com.pelvera.android.utils.WrapReflection;

import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothListViewAdapter
        extends RecyclerView.Adapter<DeviceListItemHolder>
        implements View.OnClickListener {

    private final BluetoothDeviceSelector baseActivity;
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so the address lookup cannot throw
     * ConcurrentModificationException if the list changes while it runs.
     */
    private final CopyOnWriteArrayList<BluetoothDevice> lstDevices;
    /**
     * Null on devices without Bluetooth, in which case isPaired reports every device as not
     * paired.
     */
    private final BluetoothAdapter btAdapter;

    public BluetoothListViewAdapter(@NonNull BluetoothDeviceSelector baseActivity) {

        this.baseActivity = baseActivity;
        this.lstDevices = new CopyOnWriteArrayList<>();
        this.btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public int getItemCount() {
        return this.lstDevices.size();
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; rows are only appended, replaced in place or all removed
        // together, so remaining rows never shift.
        return position;
    }

    @SuppressWarnings("unused")
    public BluetoothDevice getItem(int position) {
        return this.lstDevices.get(position);
    }

    @Override
    @NonNull
    public DeviceListItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        DeviceListItem deviceListItem = new DeviceListItem(this.getBaseActivity());
        // Every row shares this adapter as its click listener; onClick works out the device from
        // the clicked view.
        deviceListItem.setOnClickListener(this);
        return new DeviceListItemHolder(deviceListItem);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceListItemHolder deviceListItemHolder, int index) {
        DeviceListItem v = (DeviceListItem) deviceListItemHolder.itemView;
        BluetoothDevice bTDevice = this.lstDevices.get(index);
        String bTDeviceName = bTDevice.getName();
        String bTDeviceAddress = bTDevice.getAddress();

        // A null or empty name is shown as "Unknown", while the address is shown as it is.
        if (TextUtils.isEmpty(bTDeviceName)) {
            bTDeviceName = "Unknown";
        }

        v.getName().setText(bTDeviceName);
        v.getAddress().setText(bTDeviceAddress);
        v.setPosition(bTDevice);
    }

    @Override
    @SuppressLint("SetWorldReadable")
    public void onClick(View v) {
        if (!(v instanceof DeviceListItem)) {
            return;
        }

        final DeviceSelectorBaseActivity activity = this.getBaseActivity();

        try {
            if (activity == null) {
                return;
            }
            BluetoothDevice btDevice = ((DeviceListItem) v).getBluetoothDevice();

            // An unbonded device under forced authentication is not saved: bonding starts, the
            // user is asked to pair, and a later tap must select it again.
            if (isForceAuthentication()) {
                if (!isPaired(btDevice)) {
                    // createBond is public only from API 19; before that it is looked up by
                    // reflection, and nothing happens if the method is not found.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        btDevice.createBond();
                    } else {
                        Method m = WrapReflection.SafeGetMethod(BluetoothDevice.class, "createBond");
                        if (m != null) {
                            WrapReflection.UnsafeInvoke(btDevice, m);
                        }
                    }
                    activity.showToast(R.string.pleasepairdevice);
                    return;
                }
            }

            SharedPreferences Prefs = RuntimeObjectTools.getBluetoothPreferences(this.getBaseActivity());
            @SuppressLint("CommitPrefEdits")
            SharedPreferences.Editor PrefsEditor = Prefs.edit();
            PrefsEditor.putString("name", btDevice.getName());
            PrefsEditor.putString("address", btDevice.getAddress());
            // commit writes synchronously, so the selection is stored before the activity
            // finishes.
            PrefsEditor.commit();
            this.finishBaseActivity();
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    private boolean isForceAuthentication() {
        DeviceSelectorBaseActivity dBase = this.getBaseActivity();
        if (dBase == null) {
            return false;
        }

        if (!(dBase instanceof BluetoothDeviceSelector)) {
            return false;
        }

        return ((BluetoothDeviceSelector) dBase).isForceAuthentication();
    }

    private boolean isPaired(BluetoothDevice pairedDevice) {
        boolean found = false;
        String deviceAddress = pairedDevice.getAddress();

        if (this.btAdapter != null) {
            for (BluetoothDevice bt : this.btAdapter.getBondedDevices()) {
                // Addresses are matched ignoring case; the first match ends the search.
                if (bt.getAddress().compareToIgnoreCase(deviceAddress) == 0) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    private void finishBaseActivity() {
        DeviceSelectorBaseActivity dBase = this.getBaseActivity();
        if (dBase == null) {
            return;
        }
        dBase.finish();
    }

    @Nullable
    public DeviceSelectorBaseActivity getBaseActivity() {
        if (this.baseActivity == null) {
            return null;
        }

        if (this.baseActivity.isDestroyedCompat()) {
            return null;
        }

        return this.baseActivity;
    }

    /**
     * Synchronized with clear. An existing address is replaced in place, otherwise the device is
     * appended; with [A, B], adding B again sets index 1 and notifies change at 1, while adding C
     * notifies insertion at 2.
     */
    public synchronized void addDevice(BluetoothDevice deviceItem) {
        int index = this.findDevicePositionByAddress(deviceItem.getAddress());
        if (index == -1) {
            this.lstDevices.add(deviceItem);
            this.notifyItemInserted(this.lstDevices.size() - 1);
            return;
        }
        this.lstDevices.set(index, deviceItem);
        this.notifyItemChanged(index);
    }

    public synchronized void clear() {
        int nSize = this.lstDevices.size();
        // An empty list sends no notification.
        if (nSize <= 0) {
            return;
        }

        this.lstDevices.clear();
        // The size is read before clearing because the removal notice needs the number of rows
        // that were there.
        this.notifyItemRangeRemoved(0, nSize);
    }

    private int findDevicePositionByAddress(@NonNull String deviceAddress) {
        for (BluetoothDevice device : this.lstDevices) {
            // Unlike isPaired, this match is case-sensitive; returns -1 when no row has the
            // address.
            if (device.getAddress().compareTo(deviceAddress) == 0) {
                return this.lstDevices.indexOf(device);
            }
        }
        return -1;
    }

    private void handleError(@NonNull Throwable error) {
        DeviceSelectorBaseActivity dBase = this.getBaseActivity();
        if (dBase != null) {
            dBase.handleError(error);
            return;
        }

        // Without a live activity no dialog can be shown, so the error is only printed.
        error.printStackTrace();
    }

}
