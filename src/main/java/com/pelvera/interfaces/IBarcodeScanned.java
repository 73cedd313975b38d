/*
 * Callback receiving a non-null list of BarcodeData values in one call.
 */
package com.pelvera.interfaces;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public interface IBarcodeScanned {
    void onBarcodeScanned(@NonNull ArrayList<BarcodeData> lstBarcodeData);
}
