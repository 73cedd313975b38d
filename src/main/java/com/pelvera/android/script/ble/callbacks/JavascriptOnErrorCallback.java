/*
 * Adapts a script function to the library's failure callback. On failure it runs the function with
 * the integer status the library reports, which is the only value passed on, and the device is
 * dropped.
 */
package com.pelvera.android.script.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.FailCallback;
import com.pelvera.android.javascript.XOneJavascript;

import org.mozilla.javascript.Function;

public class JavascriptOnErrorCallback implements FailCallback {
    private final Function jsCallback;

    public JavascriptOnErrorCallback(@NonNull final Function jsCallback) {
        this.jsCallback = jsCallback;
    }

    @Override
    public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
        XOneJavascript.run(jsCallback, status);

    }
}
