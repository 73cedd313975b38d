/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.Code128), which is
 * not served: Code 128, encoded by the tree's Code128Encoder (code sets switched as the data needs)
 * or one of its single code set encoders.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.code128.Code128Encoder;
import com.syderix.code128.Code128SubsetAEncoder;
import com.syderix.code128.Code128SubsetBEncoder;
import com.syderix.code128.Code128SubsetCEncoder;

public class Code128 extends AbstractBarcode {
    private int nCodeSet = 0;
    private boolean bProcessTilde = false;

    /**
     * 1, 2 or 3 keeps the whole symbol in code set A, B or C; any other value switches sets as the
     * data needs.
     */
    public void setCodeSet(int nCodeSet) {
        this.nCodeSet = nCodeSet;
    }

    /**
     * When set, ~nnn in the data stands for the character with that decimal code.
     */
    public void setProcessTilde(boolean bProcessTilde) {
        this.bProcessTilde = bProcessTilde;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) {
        Code128Encoder encoder;
        if (nCodeSet == 1)
            encoder = new Code128SubsetAEncoder();
        else if (nCodeSet == 2)
            encoder = new Code128SubsetBEncoder();
        else if (nCodeSet == 3)
            encoder = new Code128SubsetCEncoder();
        else
            encoder = new Code128Encoder();
        drawSymbology(canvas, paint, area, encoder, tokenize(sData, bProcessTilde, false), false);
    }
}
