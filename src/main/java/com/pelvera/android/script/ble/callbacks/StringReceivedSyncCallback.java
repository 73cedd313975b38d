package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.pelvera.android.blelibrary.core.callback.DataReceivedCallback;
import com.pelvera.android.blelibrary.core.data.Data;

/**
 * Holds the last received string for a blocking read; getValue is null until data arrives or when
 * decoding gives null.
 */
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
