/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Planet), which is
 * not served: USPS PLANET. Neither the tree nor ZXing has an encoder for it, so drawBarcode refuses
 * it.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Planet extends AbstractBarcode {

    /**
     * Height of the short bars as a share of the tall ones.
     */
    public void setShortTallRatio(float fShortTallRatio) {
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        throw new UnsupportedOperationException("USPS PLANET has no encoder here");
    }
}
