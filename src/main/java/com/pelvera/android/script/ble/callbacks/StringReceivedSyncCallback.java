/*
 * Keeps the received data decoded as a string from offset 0, so a blocking read can return it
 * through getValue after await. The value stays null if no data arrives or if decoding fails.
 */
package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public class StringReceivedSyncCallback implements DataReceivedCallback {

    private String sValue;

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        sValue = data.getStringValue(0);
    }

    public String getValue() {
        return sValue;
    }
}
