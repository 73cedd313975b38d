/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.EAN128), which is not
 * served: GS1-128, data such as "(01)12345678901231" with the AIs in parentheses, encoded by the
 * tree's Code 128 Encoder (FNC1 first and between AIs).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.code128.Encoder;

public class EAN128 extends AbstractBarcode {
    private boolean bProcessTilde = false;
    private boolean bAutoResize = false;

    /**
     * When set, ~nnn in the data stands for the character with that decimal code, and ~ai2 to
     * ~ai7 mark an AI of that many digits.
     */
    public void setProcessTilde(boolean bProcessTilde) {
        this.bProcessTilde = bProcessTilde;
    }

    /**
     * When set, the bars are widened and heightened to fill the barcode area.
     */
    public void setAutoResize(boolean bAutoResize) {
        this.bAutoResize = bAutoResize;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        drawSymbology(canvas, paint, area, new Encoder(), tokenize(sData, bProcessTilde, true), bAutoResize);
    }
}
