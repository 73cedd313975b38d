/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Code11), which is
 * not served: Code 11 (digits and '-', with C and K check characters), encoded by the tree's
 * Code11Encoder.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.code11.Code11Encoder;

public class Code11 extends AbstractBarcode {

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        drawSymbology(canvas, paint, area, new Code11Encoder(), tokenize(sData, false, false), false);
    }
}
