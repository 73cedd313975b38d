/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.UPCA), which is not
 * served: UPC-A (11 digits; ZXing adds the check digit), encoded by ZXing (the tree has no UPCA encoder).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;

public class UPCA extends AbstractBarcode {

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        drawZXing(canvas, paint, area, sData, BarcodeFormat.UPC_A,
                new EnumMap<EncodeHintType, Object>(EncodeHintType.class), 1,
                sData.length() == 11 ? sData + mod10CheckDigit(sData) : sData);
    }
}
