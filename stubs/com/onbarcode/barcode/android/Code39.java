/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Code39), which is not
 * served: Code 39, encoded by ZXing (the tree has no Code 39 encoder).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import java.util.EnumMap;

public class Code39 extends AbstractBarcode {
    private static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    private boolean bExtension = false;
    private boolean bAddCheckSum = false;
    private boolean bShowStartStopInText = false;

    /**
     * When set, all of ASCII is encoded (full ASCII Code 39); otherwise only 0-9, A-Z and "-. $/+%".
     */
    public void setExtension(boolean bExtension) {
        this.bExtension = bExtension;
    }

    /**
     * Appends the mod 43 check character (basic Code 39 only).
     */
    public void setAddCheckSum(boolean bAddCheckSum) {
        this.bAddCheckSum = bAddCheckSum;
    }

    /**
     * Wide to narrow ratio; ZXing draws wide elements two modules wide, so the value is not used.
     */
    public void setN(float fN) {
    }

    /**
     * Gap between characters; ZXing leaves one module, so the value is not used.
     */
    public void setI(float fI) {
    }

    public void setShowStartStopInText(boolean bShowStartStopInText) {
        this.bShowStartStopInText = bShowStartStopInText;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        String sContents = sData;
        if (!bExtension) {
            int nSum = 0;
            for (int i = 0; i < sContents.length(); i++) {
                int nValue = CHARACTERS.indexOf(sContents.charAt(i));
                if (nValue < 0)
                    throw new IllegalArgumentException("Invalid character '" + sContents.charAt(i)
                            + "' for Code 39");
                nSum += nValue;
            }
            if (bAddCheckSum)
                sContents += CHARACTERS.charAt(nSum % 43);
        }
        drawZXing(canvas, paint, area, sContents, BarcodeFormat.CODE_39,
                new EnumMap<EncodeHintType, Object>(EncodeHintType.class), 1,
                bShowStartStopInText ? "*" + sContents + "*" : sContents);
    }
}
