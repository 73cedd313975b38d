/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.MSI), which is not
 * served: MSI Plessey. Neither the tree nor ZXing has an encoder for it, so drawBarcode refuses it.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class MSI extends AbstractBarcode {

    /**
     * Check digit scheme.
     */
    public void setChecksumType(int nChecksumType) {
    }

    public void setAddCheckSum(boolean bAddCheckSum) {
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        throw new UnsupportedOperationException("MSI Plessey has no encoder here");
    }
}
