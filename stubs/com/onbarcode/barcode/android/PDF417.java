/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.PDF417), which is not
 * served: PDF417, encoded by ZXing (the tree has the codeword compaction but no error correction
 * or row encoding).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.pdf417.encoder.Dimensions;

import java.util.EnumMap;
import java.util.Map;

public class PDF417 extends AbstractBarcode {
    private int nEcl = 2;
    private int nRowCount = 0;
    private int nColumnCount = 0;
    private boolean bTruncated = false;
    private boolean bProcessTilde = false;
    private float fXtoYRatio = 0.25f;

    /**
     * Error correction level, 0 to 8.
     */
    public void setEcl(int nEcl) {
        this.nEcl = nEcl;
    }

    /**
     * Rows, 3 to 90; with the column count it fixes the symbol's size. 0 leaves it to the data.
     */
    public void setRowCount(int nRowCount) {
        this.nRowCount = nRowCount;
    }

    /**
     * Data columns, 1 to 30.
     */
    public void setColumnCount(int nColumnCount) {
        this.nColumnCount = nColumnCount;
    }

    /**
     * Compaction mode; ZXing picks text, byte or numeric compaction for the data, so the value is
     * not used.
     */
    public void setDataMode(int nDataMode) {
    }

    /**
     * Truncated (compact) PDF417, without the right row indicator.
     */
    public void setTruncated(boolean bTruncated) {
        this.bTruncated = bTruncated;
    }

    /**
     * When set, ~nnn in the data stands for the character with that decimal code.
     */
    public void setProcessTilde(boolean bProcessTilde) {
        this.bProcessTilde = bProcessTilde;
    }

    /**
     * Module width to row height.
     */
    public void setXtoYRatio(float fXtoYRatio) {
        this.fXtoYRatio = fXtoYRatio;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, nEcl);
        hints.put(EncodeHintType.PDF417_COMPACT, bTruncated);
        if (nRowCount > 0 && nColumnCount > 0)
            hints.put(EncodeHintType.PDF417_DIMENSIONS,
                    new Dimensions(nColumnCount, nColumnCount, nRowCount, nRowCount));
        // ZXing gives each row four matrix rows
        drawZXing(canvas, paint, area, tildeText(bProcessTilde), BarcodeFormat.PDF_417, hints,
                1 / fXtoYRatio / 4, null);
    }
}
