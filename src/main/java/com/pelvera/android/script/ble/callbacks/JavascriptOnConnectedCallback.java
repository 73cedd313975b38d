/*
 * Adapts a script function to the library's success callback. When a request completes, the
 * function runs through XOneJavascript.run with no arguments, and the device is ignored.
 */
package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.SuccessCallback;
import com.pelvera.android.javascript.XOneJavascript;

import org.mozilla.javascript.Function;

public class JavascriptOnConnectedCallback implements SuccessCallback {
    private final Function jsCallback;

    public JavascriptOnConnectedCallback(@NonNull final Function jsCallback) {
        this.jsCallback = jsCallback;
    }

    @Override
    public void onRequestCompleted(@NonNull BluetoothDevice device) {
        XOneJavascript.run(jsCallback);
    }
}
