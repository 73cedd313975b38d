/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.AndroidFont), which
 * is not served: the typeface and size of a barcode's text.
 */
package com.onbarcode.barcode.android;

import android.graphics.Paint;
import android.graphics.Typeface;

public class AndroidFont {
    private final String sFamily;
    private final int nStyle;
    private final int nSize;

    /**
     * nStyle is a Typeface style (0 normal); nSize is in pixels.
     */
    public AndroidFont(String sFamily, int nStyle, int nSize) {
        this.sFamily = sFamily;
        this.nStyle = nStyle;
        this.nSize = nSize;
    }

    public void updatePaint(Paint paint) {
        paint.setTypeface(Typeface.create(sFamily, nStyle));
        paint.setTextSize(nSize);
    }
}
