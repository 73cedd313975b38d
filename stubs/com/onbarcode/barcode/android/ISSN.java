/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.ISSN), which is not
 * served: an ISSN drawn as its 977 EAN-13 symbol by the tree's IssnWriter.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.app.barcode.core.symbology.ean.IssnWriter;

public class ISSN extends AbstractBarcode {

    /**
     * Dashes and spaces are dropped; an 8-character ISSN becomes 977, its first seven digits and
     * price code 00, and a 13-digit one loses its check digit, which the writer adds again.
     */
    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        String sDigits = sData.replaceAll("[^0-9]", "");
        if (sDigits.length() == 7 || sDigits.length() == 8)
            sDigits = "977" + sDigits.substring(0, 7) + "00";
        else if (sDigits.length() == 13)
            sDigits = sDigits.substring(0, 12);
        drawSymbology(canvas, paint, area, new IssnWriter(), tokenize(sDigits, false, false), false);
    }
}
