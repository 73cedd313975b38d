/*
 * A text label that places itself next to a range of LayoutItem children and draws its text.
 * arrange() builds a rectangle from the first child in the range to the right edge of the last, as
 * tall as the tallest child. It then places the label below, above, left or right of that
 * rectangle according to position, and only when placement is PLACE_OUTSIDE. draw() paints the
 * text at the stored position plus the given offset.
 */
package com.a.a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.onbarcode.barcode.android.AndroidColor;

public class TextItem extends LayoutElement {
    /**
     * Positions read by arrange(); only POS_BELOW_CENTER, POS_LEFT_OF, POS_RIGHT_OF and POS_ABOVE
     * move the label, and other values leave it where it is.
     */
    public static int POS_DEFAULT = 1;
    public static int POS_ABOVE = 2;
    public static int POS_TOP_RIGHT = 3;
    public static int POS_BOTTOM_LEFT = 4;
    public static int POS_BOTTOM = 5;
    public static int POS_BOTTOM_RIGHT = 6;
    public static int POS_LEFT_OF = 7;
    public static int POS_BELOW_CENTER = 8;
    public static int POS_RIGHT_OF = 9;
    /**
     * arrange() moves the label only when placement is PLACE_OUTSIDE.
     */
    public static int PLACE_OUTSIDE = 16;
    public static int PLACE_INSIDE = 32;
    public static int PLACE_CENTER = 48;
    public static boolean flag;
    public LayoutItem[] children = null;
    /**
     * TextBlock draws kind 1 in caption style and every other value in title style.
     */
    public int kind = 0;
    public String text = "";
    /**
     * A -1 in either index means the whole children array; arrange() then writes 0 and length - 1
     * back, and later calls reuse them.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    public int position;
    public int placement;
    /**
     * Gaps between the label and the children's rectangle, 5 by default.
     */
    public int offsetX;
    public int offsetY;

    public TextItem() {
        super(AndroidColor.black);
        this.position = POS_BELOW_CENTER;
        this.placement = PLACE_OUTSIDE;
        this.offsetX = 5;
        this.offsetY = 5;
    }

    public TextItem(LayoutItem[] items) {
        super(AndroidColor.black);
        this.children = items;
        this.position = POS_BELOW_CENTER;
        this.placement = PLACE_OUTSIDE;
        this.offsetX = 5;
        this.offsetY = 5;
    }

    /**
     * Expects the children to be positioned and this label's width and height to be set already.
     */
    public void arrange() {
        boolean singlePass = BarElement.singlePass;
        if (this.children == null) {
            return;
        }

        if (this.startIndex == -1 || this.endIndex == -1) {
            this.startIndex = 0;
            this.endIndex = this.children.length - 1;
        }

        int maxHeight = 0;

        for (int i = this.startIndex; i <= this.endIndex; i++) {
            if (this.children[i].getHeight() > maxHeight) {
                maxHeight = this.children[i].getHeight();
            }

            if (singlePass) {
                break;
            }
        }

        // The start x terms cancel, so the rectangle runs from the first child's left to the last
        // child's right edge. Children starting at x 10 with a last child at x 50 and width 4 give
        // left 10 and width 44, and a 20-wide label centred below lands at x 22.
        RectF bounds = new RectF((float) this.children[this.startIndex].getX(), (float) this.children[this.startIndex].getY(), (float) (this.children[this.startIndex].getX() + this.children[this.endIndex].getX() - this.children[this.startIndex].getX() + this.children[this.endIndex].getWidth()), (float) (this.children[this.startIndex].getY() + maxHeight));
        if (this.position == POS_BELOW_CENTER) {
            if (this.placement != PLACE_OUTSIDE) {
                return;
            }

            this.setX(bounds.left + (bounds.width() - (float) this.getWidth()) / 2.0F);
            this.setY(bounds.top + bounds.height() + (float) this.offsetY);
            if (!singlePass) {
                return;
            }
        }

        // Left and right labels take the same y as the centred-below case, offsetY under the
        // children's bottom.
        if (this.position == POS_LEFT_OF) {
            if (this.placement != PLACE_OUTSIDE) {
                return;
            }

            this.setX(bounds.left - (float) this.getWidth() - (float) this.offsetX);
            this.setY(bounds.top + bounds.height() + (float) this.offsetY);
            if (!singlePass) {
                return;
            }
        }

        if (this.position == POS_RIGHT_OF) {
            if (this.placement != PLACE_OUTSIDE) {
                return;
            }

            this.setX(bounds.left + bounds.width() + (float) this.offsetX);
            this.setY(bounds.top + bounds.height() + (float) this.offsetY);
            if (!singlePass) {
                return;
            }
        }

        if (this.position == POS_ABOVE && this.placement == PLACE_OUTSIDE) {
            this.setX(bounds.left + (bounds.width() - (float) this.getWidth()) / 2.0F);
            this.setY(bounds.top - (float) this.getHeight() - (float) this.offsetY);
        }

    }

    public void draw(Canvas canvas, Paint painter, int startX, int startY) {
        // FontMetricsInt.ascent is negative, so negating it gives the distance from the top to the
        // baseline; drawText treats y as the baseline, so adding it makes getY() the top of the
        // text.
        int ascent = -painter.getFontMetricsInt().ascent;
        this.color.updatePaint(painter);
        canvas.drawText(this.text, (float) (this.getX() + startX), (float) (this.getY() + startY + ascent), painter);
    }
}
