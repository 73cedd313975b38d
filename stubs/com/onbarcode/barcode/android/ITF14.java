/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.ITF14), which is not
 * served: ITF-14 (13 digits get their check digit), encoded by ZXing's Interleaved 2 of 5 (the tree
 * has no ITF encoder), inside its bearer bars.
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

public class ITF14 extends AbstractBarcode {
    private float fBearerBarHori = 0f;
    private float fBearerBarVert = 0f;

    /**
     * Wide to narrow ratio; ZXing draws wide elements three modules wide, so the value is not used.
     */
    public void setN(float fN) {
    }

    /**
     * Thickness of the bearer bars above and below the bars, in modules.
     */
    public void setBearerBarHori(float fBearerBarHori) {
        this.fBearerBarHori = fBearerBarHori;
    }

    /**
     * Thickness of the bearer bars at the ends, outside the quiet zones, in modules.
     */
    public void setBearerBarVert(float fBearerBarVert) {
        this.fBearerBarVert = fBearerBarVert;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        String sContents = sData.length() == 13 ? sData + mod10CheckDigit(sData) : sData;
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // quiet zones inside the bearer bars
        hints.put(EncodeHintType.MARGIN, 10);
        RectF bars = drawZXing(canvas, paint, area, sContents, BarcodeFormat.ITF, hints, 1, sContents);
        float fHori = fBearerBarHori * moduleWidth();
        float fVert = fBearerBarVert * moduleWidth();
        foreColor.updatePaint(paint);
        canvas.drawRect(bars.left - fVert, bars.top - fHori, bars.right + fVert, bars.top, paint);
        canvas.drawRect(bars.left - fVert, bars.bottom, bars.right + fVert, bars.bottom + fHori, paint);
        canvas.drawRect(bars.left - fVert, bars.top, bars.left, bars.bottom, paint);
        canvas.drawRect(bars.right, bars.top, bars.right + fVert, bars.bottom, paint);
    }
}
