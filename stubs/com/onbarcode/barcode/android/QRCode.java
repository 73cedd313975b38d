/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android.QRCode), which is not
 * served: QR Code, encoded by ZXing (the tree has the segment encoding, mask choice and module
 * layout but no error correction).
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class QRCode extends AbstractBarcode {
    public static final int ECL_L = 0;

    private int nVersion = 0;
    private int nEcl = 1;
    private int nFnc1Mode = 0;
    private boolean bProcessTilde = false;

    /**
     * Encodation mode; ZXing picks numeric, alphanumeric or byte segments for the data, so the value
     * is not used.
     */
    public void setDataMode(int nDataMode) {
    }

    /**
     * Version 1 to 40; data that doesn't fit it is refused. 0 takes the smallest version it fits.
     */
    public void setVersion(int nVersion) {
        this.nVersion = nVersion;
    }

    /**
     * Error correction level: 0 (ECL_L), 1 (M, the default), 2 (Q) or 3 (H).
     */
    public void setEcl(int nEcl) {
        this.nEcl = nEcl;
    }

    /**
     * 0 for plain data; any other value marks the data as GS1 (FNC1 first).
     */
    public void setFnc1Mode(int nFnc1Mode) {
        this.nFnc1Mode = nFnc1Mode;
    }

    /**
     * When set, ~nnn in the data stands for the character with that decimal code.
     */
    public void setProcessTilde(boolean bProcessTilde) {
        this.bProcessTilde = bProcessTilde;
    }

    @Override
    protected void draw(Canvas canvas, Paint paint, RectF area) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.values()[nEcl]);
        if (nVersion > 0)
            hints.put(EncodeHintType.QR_VERSION, nVersion);
        if (nFnc1Mode != 0)
            hints.put(EncodeHintType.GS1_FORMAT, true);
        drawZXing(canvas, paint, area, tildeText(bProcessTilde), BarcodeFormat.QR_CODE, hints, 1, null);
    }
}
