/*
 * Forwards received bytes to a script function as text. The data is decoded as a string from
 * offset 0, and a null result becomes an empty string, so the function always gets a String.
 * BleTelitManager attaches it for its non-blocking reads.
 */
package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.data.Data;
import com.pelvera.android.javascript.XOneJavascript;

import org.mozilla.javascript.Function;

public class JavascriptReadCallback implements DataReceivedCallback {
    private final Function jsCallback;

    public JavascriptReadCallback(@NonNull final Function jsCallback) {
        this.jsCallback = jsCallback;
    }

    @Override
    public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
        String sData = data.getStringValue(0);
        if (sData == null) {
            sData = "";
        }

        XOneJavascript.run(jsCallback, sData);
    }
}
