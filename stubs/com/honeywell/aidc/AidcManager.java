/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc.AidcManager), a device SDK that is not
 * served. create() calls back at once; the reader it makes finds no scanner hardware.
 */
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {
    private AidcManager() {
    }

    public static void create(Context context, CreatedCallback callback) {
        callback.onCreated(new AidcManager());
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }
}
