/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.UPCE), which is not
 * served: UPC-E (6 digits after the number system; ZXing adds the check digit), encoded by ZXing
 * (the tree has no UPC-E encoder).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;

public class UPCE extends AbstractBarcode {
    private int nUpceNumber = 0;

    /**
     * The number system, 0 or 1, put in front of six-digit data.
     */
    public void setUpceNumber(int nUpceNumber) {
        this.nUpceNumber = nUpceNumber;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        String sContents = sData.length() == 6 ? nUpceNumber + sData : sData;
        drawZXing(canvas, paint, area, sContents, BarcodeFormat.UPC_E,
                new EnumMap<EncodeHintType, Object>(EncodeHintType.class), 1, sContents);
    }
}
