/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.EAN13), which is not
 * served: EAN-13 (12 digits; the check digit is added), encoded by the tree's Ean13Writer.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.app.barcode.core.symbology.ean.Ean13Writer;

public class EAN13 extends AbstractBarcode {

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        drawSymbology(canvas, paint, area, new Ean13Writer(), tokenize(sData, false, false), false);
    }
}
