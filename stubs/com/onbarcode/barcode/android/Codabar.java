/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Codabar), which is
 * not served: Codabar, encoded by ZXing (the tree has no Codabar encoder).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;

public class Codabar extends AbstractBarcode {
    private char cStartChar = 'A';
    private char cStopChar = 'A';

    /**
     * A, B, C or D.
     */
    public void setStartChar(char cStartChar) {
        this.cStartChar = cStartChar;
    }

    public void setStopChar(char cStopChar) {
        this.cStopChar = cStopChar;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        drawZXing(canvas, paint, area, cStartChar + sData + cStopChar, BarcodeFormat.CODABAR,
                new EnumMap<EncodeHintType, Object>(EncodeHintType.class), 1, sData);
    }
}
