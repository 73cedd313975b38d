/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.EAN8), which is not
 * served: EAN-8 (7 digits; ZXing adds the check digit), encoded by ZXing (the tree has no EAN8 encoder).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;

public class EAN8 extends AbstractBarcode {

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        drawZXing(canvas, paint, area, sData, BarcodeFormat.EAN_8,
                new EnumMap<EncodeHintType, Object>(EncodeHintType.class), 1,
                sData.length() == 7 ? sData + mod10CheckDigit(sData) : sData);
    }
}
