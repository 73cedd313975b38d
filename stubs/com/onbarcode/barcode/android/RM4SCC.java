/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.RM4SCC), which is
 * not served: RM4SCC, the Royal Mail 4-state code (digits and A-Z, with a check character), encoded
 * by the tree's Rm4sccSymbology.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.engine.core.symbology.postal.Rm4sccSymbology;

public class RM4SCC extends AbstractBarcode {

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        drawSymbology(canvas, paint, area, new Rm4sccSymbology(), tokenize(sData, false, false), false);
    }
}
