/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Code93), which is
 * not served: Code 93 (full ASCII, with C and K check characters), encoded by the tree's
 * Code93Writer2.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.writer.core.symbology.linear.Code93Writer2;

public class Code93 extends AbstractBarcode {

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        drawSymbology(canvas, paint, area, new Code93Writer2(), tokenize(sData, false, false), false);
    }
}
