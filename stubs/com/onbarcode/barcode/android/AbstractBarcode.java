/*
 * Stand-in for the commercial OnBarcode library (com.onbarcode.barcode.android), which is not
 * served: the bean settings every barcode class shares and the drawing they hand on to. Symbologies
 * the tree encodes (com.syderix, com.app.barcode) are laid out by its Panel; the others are encoded
 * by ZXing.
 */
package com.onbarcode.barcode.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.a.a.a.b.Panel;
import com.calnodor.rules.RuleTokenizer;
import com.calnodor.rules.Settings2;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.syderix.render.UnitConverter;
import com.syderix.writer.core.symbology.AbstractSymbology;
import com.syderix.writer.core.symbology.util.BitPacker;

import java.util.Map;

public abstract class AbstractBarcode {
    protected String sData = "";
    private int nUom = UnitConverter.UNIT_PIXEL;
    private float fX = 1f;
    private float fY = 80f;
    private int nBarcodeWidth = 0;
    private int nBarcodeHeight = 0;
    private float fLeftMargin = 0f, fRightMargin = 0f, fTopMargin = 0f, fBottomMargin = 0f;
    private int nResolution = 72;
    protected boolean bShowText = true;
    private float fTextMargin = 6f;
    private AndroidFont textFont = new AndroidFont("Arial", 0, 12);
    protected AndroidColor foreColor = AndroidColor.black;
    private AndroidColor backColor = AndroidColor.white;
    private AndroidColor textColor = AndroidColor.black;

    public void setData(String sData) {
        this.sData = sData;
    }

    /**
     * 0 pixels, 1 centimetres, 2 inches, for X, Y, the margins and the text margin.
     */
    public void setUom(int nUom) {
        this.nUom = nUom;
    }

    /**
     * Narrow bar (module) width.
     */
    public void setX(float fX) {
        this.fX = fX;
    }

    /**
     * Bar height.
     */
    public void setY(float fY) {
        this.fY = fY;
    }

    /**
     * Size of the whole image in pixels, used when drawBarcode gets an empty rectangle.
     */
    public void setBarcodeWidth(int nBarcodeWidth) {
        this.nBarcodeWidth = nBarcodeWidth;
    }

    public void setBarcodeHeight(int nBarcodeHeight) {
        this.nBarcodeHeight = nBarcodeHeight;
    }

    public void setLeftMargin(float fLeftMargin) {
        this.fLeftMargin = fLeftMargin;
    }

    public void setRightMargin(float fRightMargin) {
        this.fRightMargin = fRightMargin;
    }

    public void setTopMargin(float fTopMargin) {
        this.fTopMargin = fTopMargin;
    }

    public void setBottomMargin(float fBottomMargin) {
        this.fBottomMargin = fBottomMargin;
    }

    /**
     * Dots per inch for centimetre and inch units.
     */
    public void setResolution(int nResolution) {
        this.nResolution = nResolution;
    }

    public void setShowText(boolean bShowText) {
        this.bShowText = bShowText;
    }

    public void setTextMargin(float fTextMargin) {
        this.fTextMargin = fTextMargin;
    }

    public void setTextFont(AndroidFont textFont) {
        this.textFont = textFont;
    }

    public void setForeColor(AndroidColor foreColor) {
        this.foreColor = foreColor;
    }

    public void setBackColor(AndroidColor backColor) {
        this.backColor = backColor;
    }

    public void setTextColor(AndroidColor textColor) {
        this.textColor = textColor;
    }

    /**
     * Paints the background over rect (or, when rect is empty, over the barcode width and height,
     * else the whole canvas) and the barcode inside its margins, centred. Throws for data the
     * symbology can't encode.
     */
    public void drawBarcode(Canvas canvas, RectF rect) throws Exception {
        RectF area = rect;
        if (area == null || area.isEmpty()) {
            area = new RectF(0, 0, nBarcodeWidth > 0 ? nBarcodeWidth : canvas.getWidth(),
                    nBarcodeHeight > 0 ? nBarcodeHeight : canvas.getHeight());
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        backColor.updatePaint(paint);
        canvas.drawRect(area, paint);
        draw(canvas, paint, new RectF(area.left + toPixels(fLeftMargin), area.top + toPixels(fTopMargin),
                area.right - toPixels(fRightMargin), area.bottom - toPixels(fBottomMargin)));
    }

    protected abstract void draw(Canvas canvas, Paint paint, RectF area) throws Exception;

    /**
     * X in pixels, at least one.
     */
    protected int moduleWidth() {
        return Math.max(1, toPixels(fX));
    }

    protected int toPixels(float fValue) {
        return (int) UnitConverter.convertUnit(nUom, UnitConverter.UNIT_PIXEL, fValue, nResolution, true);
    }

    /**
     * With bProcessTilde, ~nnn sequences become the character they name (see RuleTokenizer).
     */
    protected String tildeText(boolean bProcessTilde) {
        if (!bProcessTilde) {
            return sData;
        }
        return BitPacker.pack(RuleTokenizer.filterPlainTokens(tokenize(sData, true, false).getTokens()));
    }

    /**
     * bParenthesis reads "(nn)" as a GS1 application identifier.
     */
    protected RuleTokenizer tokenize(String sText, boolean bProcessTilde, boolean bParenthesis) {
        Settings2 settings = new Settings2();
        settings.setEscapeEnabled(bProcessTilde);
        settings.setParenthesisMode(bParenthesis);
        RuleTokenizer tokenizer = new RuleTokenizer();
        tokenizer.setSettings(settings);
        tokenizer.setInput(sText, "");
        return tokenizer;
    }

    /**
     * Lays out the tree encoder's bars and text with Panel, X wide and Y high, centred in area;
     * bAutoResize widens the bars and stretches their height to fill it.
     */
    protected void drawSymbology(Canvas canvas, Paint paint, RectF area, AbstractSymbology encoder,
                                 RuleTokenizer tokenizer, boolean bAutoResize) {
        encoder.barColor = foreColor;
        encoder.setTextOffset(toPixels(fTextMargin));
        Panel panel = new Panel();
        panel.setEncoder(encoder);
        panel.setOptions(false, 0, 0, bShowText);
        panel.scale = moduleWidth();
        panel.minHeight = Math.max(1, toPixels(fY));
        panel.labelFont = panel.valueFont = textFont;
        panel.labelColor = panel.valueColor = textColor;
        panel.borderColor = foreColor;
        panel.backgroundColor = backColor;
        panel.loadSymbols(tokenizer);
        panel.assignBars(tokenizer.selectPayload(true), tokenizer.selectPayload(false));
        panel.applyMargins(false, 0, 0, false);
        panel.applyColors();
        panel.setWidth((int) area.width());
        panel.setHeight((int) area.height());
        panel.fitToSize(bAutoResize, 1);
        panel.drawRotated(canvas, paint, 0, area);
    }

    /**
     * Encodes with ZXing and draws each module X wide and fRowHeight times X high, centred in area.
     * A one-row (linear) result is drawn Y high with sText under it when text is shown.
     */
    protected RectF drawZXing(Canvas canvas, Paint paint, RectF area, String sContents, BarcodeFormat format,
                              Map<EncodeHintType, Object> hints, float fRowHeight, String sText)
            throws WriterException {
        if (!hints.containsKey(EncodeHintType.MARGIN)) {
            hints.put(EncodeHintType.MARGIN, 0);
        }
        BitMatrix matrix = new MultiFormatWriter().encode(sContents, format, 0, 0, hints);
        boolean bLinear = matrix.getHeight() == 1;
        float fCellWidth = moduleWidth();
        float fCellHeight = bLinear ? Math.max(1, toPixels(fY)) : fCellWidth * fRowHeight;
        Paint.FontMetrics metrics = null;
        float fTextHeight = 0;
        if (bLinear && bShowText) {
            textFont.updatePaint(paint);
            metrics = paint.getFontMetrics();
            fTextHeight = toPixels(fTextMargin) + metrics.descent - metrics.ascent;
        }
        float fWidth = matrix.getWidth() * fCellWidth;
        float fHeight = matrix.getHeight() * fCellHeight;
        // whole pixels, so module edges stay sharp
        float fLeft = (int) (area.left + Math.max(0, (area.width() - fWidth) / 2));
        float fTop = (int) (area.top + Math.max(0, (area.height() - fHeight - fTextHeight) / 2));
        foreColor.updatePaint(paint);
        for (int y = 0; y < matrix.getHeight(); y++) {
            int x = 0;
            while (x < matrix.getWidth()) {
                if (!matrix.get(x, y)) {
                    x++;
                    continue;
                }
                int nStart = x;
                while (x < matrix.getWidth() && matrix.get(x, y)) {
                    x++;
                }
                canvas.drawRect(fLeft + nStart * fCellWidth, fTop + y * fCellHeight, fLeft + x * fCellWidth,
                        fTop + (y + 1) * fCellHeight, paint);
            }
        }
        if (metrics != null) {
            textColor.updatePaint(paint);
            canvas.drawText(sText, fLeft + (fWidth - paint.measureText(sText)) / 2,
                    fTop + fHeight + toPixels(fTextMargin) - metrics.ascent, paint);
        }
        return new RectF(fLeft, fTop, fLeft + fWidth, fTop + fHeight);
    }

    /**
     * The GS1 mod 10 check digit: weights 3 and 1 from the rightmost digit, e.g. "1234567" gives '0'.
     */
    protected static char mod10CheckDigit(String sDigits) {
        int nSum = 0;
        for (int i = 0; i < sDigits.length(); i++) {
            nSum += (sDigits.charAt(sDigits.length() - 1 - i) - '0') * (i % 2 == 0 ? 3 : 1);
        }
        return (char) ('0' + (10 - nSum % 10) % 10);
    }
}
