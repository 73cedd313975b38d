/*
 * Keeps the first received byte as an unsigned value from 0 to 255, so getValue can return it
 * after a blocking read. A missing byte gives 0, and so does never receiving data, because the int
 * field starts at 0.
 */
package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;

public class Uint8ReceivedSyncCallback implements DataReceivedCallback {

    private int nValue;

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        Integer value = data.getIntValue(Data.FORMAT_UINT8, 0);
        if (value == null) {
            nValue = 0;
        } else {
            nValue = value;
        }
    }

    public int getValue() {
        return nValue;
    }
}
