/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Onecode), which is
 * not served: USPS Intelligent Mail (OneCode). Neither the tree nor ZXing has an encoder for it, so
 * drawBarcode refuses it.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Onecode extends AbstractBarcode {

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        throw new UnsupportedOperationException("USPS Intelligent Mail (OneCode) has no encoder here");
    }
}
