/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.ISBN), which is not
 * served: an ISBN drawn as its EAN-13 (Bookland) symbol by the tree's Ean13Writer.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.app.barcode.core.symbology.ean.Ean13Writer;

public class ISBN extends AbstractBarcode {

    /**
     * Dashes and spaces are dropped; a 10-character ISBN becomes 978 and its first nine digits, and
     * a 13-digit one loses its check digit, which the writer adds again.
     */
    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        String sDigits = sData.replaceAll("[^0-9]", "");
        if (sDigits.length() == 9 || sDigits.length() == 10)
            sDigits = "978" + sDigits.substring(0, 9);
        else if (sDigits.length() == 13)
            sDigits = sDigits.substring(0, 12);
        drawSymbology(canvas, paint, area, new Ean13Writer(), tokenize(sDigits, false, false), false);
    }
}
