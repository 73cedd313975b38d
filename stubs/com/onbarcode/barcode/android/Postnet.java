/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Postnet), which is
 * not served: USPS POSTNET (5, 9 or 11 digits, with a check digit), encoded by the tree's
 * PostnetSymbology.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.engine.core.symbology.postal.PostnetSymbology;

public class Postnet extends AbstractBarcode {
    private float fShortTallRatio = 0.4f;

    /**
     * Height of the short bars as a share of the tall ones.
     */
    public void setShortTallRatio(float fShortTallRatio) {
        this.fShortTallRatio = fShortTallRatio;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        PostnetSymbology encoder = new PostnetSymbology();
        encoder.bottomBarHeight = fShortTallRatio;
        drawSymbology(canvas, paint, area, encoder, tokenize(sData, false, false), false);
    }
}
