/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Identcode), which is
 * not served: the Deutsche Post Identcode (digits, with a mod 11 check digit), encoded by the
 * tree's IdentcodeBarcode.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.postal.IdentcodeBarcode;

public class Identcode extends AbstractBarcode {
    /**
     * Wide to narrow ratio. The tree's encoder always draws wide elements two modules wide, so the
     * value is not used.
     */
    public void setN(float fN) {
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        drawSymbology(canvas, paint, area, new IdentcodeBarcode(), tokenize(sData, false, false), false);
    }
}
