/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Leitcode), which is
 * not served: the Deutsche Post Leitcode (digits, with a mod 10 check digit), encoded by the tree's
 * LeitcodeBarcode.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.postal.LeitcodeBarcode;

public class Leitcode extends AbstractBarcode {
    /**
     * Wide to narrow ratio. The tree's encoder always draws wide elements two modules wide, so the
     * value is not used.
     */
    public void setN(float fN) {
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        drawSymbology(canvas, paint, area, new LeitcodeBarcode(), tokenize(sData, false, false), false);
    }
}
