/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.DataMatrix), which is
 * not served: Data Matrix ECC 200, encoded by ZXing (the tree has no Data Matrix encoder).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;
import java.util.Map;

public class DataMatrix extends AbstractBarcode {
    private boolean bProcessTilde = false;
    private int nFnc1Mode = 0;

    /**
     * Encodation mode; ZXing picks the encodation for the data, so the value is not used.
     */
    public void setDataMode(int nDataMode) {
    }

    /**
     * Symbol size; ZXing picks the smallest size the data fits, so the value is not used.
     */
    public void setFormatMode(int nFormatMode) {
    }

    /**
     * When set, ~nnn in the data stands for the character with that decimal code.
     */
    public void setProcessTilde(boolean bProcessTilde) {
        this.bProcessTilde = bProcessTilde;
    }

    /**
     * 0 for plain data; any other value marks the data as GS1 (FNC1 first).
     */
    public void setFnc1Mode(int nFnc1Mode) {
        this.nFnc1Mode = nFnc1Mode;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        if (nFnc1Mode != 0)
            hints.put(EncodeHintType.GS1_FORMAT, true);
        drawZXing(canvas, paint, area, tildeText(bProcessTilde), BarcodeFormat.DATA_MATRIX, hints, 1, null);
    }
}
