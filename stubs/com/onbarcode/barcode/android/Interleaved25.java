/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Interleaved25), which
 * is not served: Interleaved 2 of 5 (an even count of digits, check digit included), encoded by
 * ZXing (the tree has no Interleaved 2 of 5 encoder).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;

public class Interleaved25 extends AbstractBarcode {
    private boolean bAddCheckSum = false;

    /**
     * Appends the mod 10 check digit (weights 3 and 1 from the right).
     */
    public void setAddCheckSum(boolean bAddCheckSum) {
        this.bAddCheckSum = bAddCheckSum;
    }

    /**
     * Wide to narrow ratio; ZXing draws wide elements three modules wide, so the value is not used.
     */
    public void setN(float fN) {
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        String sContents = bAddCheckSum ? sData + mod10CheckDigit(sData) : sData;
        drawZXing(canvas, paint, area, sContents, BarcodeFormat.ITF,
                new EnumMap<EncodeHintType, Object>(EncodeHintType.class), 1, sContents);
    }
}
