/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Code25), which is
 * not served: Code 2 of 5 (Standard). Neither the tree nor ZXing has an encoder for it, so
 * drawBarcode refuses it.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Code25 extends AbstractBarcode {

    /**
     * Wide to narrow ratio.
     */
    public void setN(float fN) {
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        throw new UnsupportedOperationException("Code 2 of 5 (Standard) has no encoder here");
    }
}
