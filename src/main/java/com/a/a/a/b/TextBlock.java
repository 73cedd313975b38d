/*
 * Holds a set of TextItem labels, measures them, positions them through each label's arrange(),
 * and draws them in caption or title style. measure() sets each item's width and height from its
 * text bounds, which arrange() needs when it centres a label. computeBounds() arranges the items
 * and records the extent of their top-left corners in bounds. draw() then paints each item through
 * a shared Paint.
 */
package com.a.a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.onbarcode.barcode.android.AndroidColor;
import com.onbarcode.barcode.android.AndroidFont;

class TextBlock extends LayoutElement {
    private static final String fontFamily;
    /**
     * Extent of the items' origins; it is set only by computeBounds() and stays null until then.
     */
    public RectF bounds = null;
    public TextItem[] items = null;
    /**
     * Font used to measure every item and to draw the items whose kind is not 1.
     */
    public AndroidFont titleFont = new AndroidFont(fontFamily, 0, 12);
    public AndroidColor titleColor = AndroidColor.black;
    /**
     * Font and color for items of kind 1.
     */
    public AndroidFont captionFont = new AndroidFont(fontFamily, 0, 10);
    public AndroidColor captionColor = AndroidColor.black;

    // Decodes the string constant at class load.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length > index) {
            do {
                int pos = index;
                while (true) {
                    char ch = chars[index];
                    int keyIndex = pos % 5;
                    chars[index] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 56 : 110 : 118 : 100 : 65));
                    pos++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = pos;
            } while (length > index);
        }
        fontFamily = new String(chars).intern();
    }

    public TextBlock() {}

    /**
     * Writes the chosen font into the shared painter before each item draws, so on return the
     * painter still carries the last item's font. With singlePass set, only the first item is
     * drawn, in title style.
     */
    public void draw(Canvas canvas, Paint painter, int startX, int startY) {
        boolean singlePass = BarElement.singlePass;
        if (this.items == null) {
            return;
        }
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].kind == 1) {
                this.items[i].color = this.captionColor;
                this.captionFont.updatePaint(painter);
                if (singlePass) {
                    this.items[i].color = this.titleColor;
                    this.titleFont.updatePaint(painter);
                }
            } else {
                this.items[i].color = this.titleColor;
                this.titleFont.updatePaint(painter);
            }
            this.items[i].draw(canvas, painter, startX, startY);
            if (singlePass) {
                return;
            }
        }
    }

    /**
     * Measures every item with a new anti-aliased Paint set to titleFont, whatever its kind, and
     * stores the text bounds as its width and height; returns false only when there are no items.
     */
    public boolean measure() {
        boolean singlePass = BarElement.singlePass;
        if (this.items == null) {
            return false;
        }
        Paint painter = new Paint();
        painter.setAntiAlias(true);
        this.titleFont.updatePaint(painter);
        Rect bounds = new Rect();
        for (int i = 0; i < this.items.length; i++) {
            painter.getTextBounds(this.items[i].text, 0, this.items[i].text.length(), bounds);
            this.items[i].setWidth(bounds.width());
            this.items[i].setHeight(bounds.height());
            if (singlePass) {
                return true;
            }
        }
        return true;
    }

    /**
     * Call after measure(), because arrange() uses each item's width to place it.
     */
    public void computeBounds() {
        boolean singlePass = BarElement.singlePass;
        if (this.items == null) {
            return;
        }
        // The ±65535 starting values are replaced by the first item's coordinates.
        int minX = 65535;
        int maxX = -65535;
        int minY = 65535;
        int maxY = -65535;
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].arrange();
            if (this.items[i].getX() < minX) {
                minX = this.items[i].getX();
            }

            if (this.items[i].getX() > maxX) {
                maxX = this.items[i].getX();
            }

            if (this.items[i].getY() < minY) {
                minY = this.items[i].getY();
            }

            if (this.items[i].getY() > maxY) {
                maxY = this.items[i].getY();
            }

            if (singlePass) {
                break;
            }
        }

        // Only top-left corners are compared, so a single item, or items sharing an x or a y,
        // leave bounds unchanged.
        if (minX < maxX && minY < maxY) {
            this.bounds = new RectF((float) minX, (float) minY, (float) maxX, (float) maxY);
        }
    }
}
