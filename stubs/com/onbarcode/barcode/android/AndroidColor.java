/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.AndroidColor), which
 * is not served: a colour the barcode classes paint with.
 */
package com.onbarcode.barcode.android;

import android.graphics.Color;
import android.graphics.Paint;

public class AndroidColor {
    public static final AndroidColor black = new AndroidColor(Color.BLACK);
    public static final AndroidColor white = new AndroidColor(Color.WHITE);
    public static final AndroidColor red = new AndroidColor(Color.RED);

    private final int nColor;

    private AndroidColor(int nColor) {
        this.nColor = nColor;
    }

    public void updatePaint(Paint paint) {
        paint.setColor(nColor);
    }

    @Override
    public String toString() {
        return String.format("#%08X", nColor);
    }
}
