/*
 * Lays out and draws three groups of LayoutItem objects: a main row, a footer row after it, and
 * grid rows stacked below. The instance holds the scale, heights, gaps and colors they use.
 * layout() must run before draw(). It passes each item through layoutItem to set its color, size
 * and position, moving one x cursor along and, for grid rows, a running height, then stores the
 * total width and height on this element. draw() asks each item to paint itself at the given
 * offset. When BarElement.singlePass is set, each loop stops after its first element.
 */
package com.a.a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.onbarcode.barcode.android.AndroidColor;

class ElementLayout extends LayoutElement {
    private static final String errorMessage;
    /**
     * Main row, laid out left to right on rowHeight; each entry's element supplies the alignment,
     * scale and height factor.
     */
    public LayoutItem[] items = null;
    /**
     * Footer row, placed a margin after the main row on minHeight and shifted down so its bottom
     * lines up with the main row's bottom.
     */
    public LayoutItem[] footerItems = null;
    /**
     * Rows of cells stacked below the main row; each inner array is one row and needs at least one
     * cell, because layout() reads its first entry.
     */
    public LayoutItem[][] gridItems = (LayoutItem[][]) null;
    /**
     * Base width unit: an element whose own scale is 1 gets exactly this width, and break gaps
     * come from it through scaleValue.
     */
    private int scale = 1;
    /**
     * When true, elements whose scale is not 1 get scale * ratio instead of scale times their own
     * factor.
     */
    private boolean useRatio = false;
    private float ratio = 2.0F;
    /**
     * Base height for main-row and grid items, and the vertical step between unpadded grid rows.
     */
    private int rowHeight = 80;
    /**
     * Base height for footer items.
     */
    private int minHeight = 64;
    private float spacing = 1.0F;
    private float lineSpacing = 1.0F;
    private float paddingScale = 1.0F;
    /**
     * Multiplier that scaleValue applies to produce break gaps.
     */
    private float gap = 1.0F;
    /**
     * Horizontal space inserted before the footer row.
     */
    private int margin = 1;
    /**
     * Color for items whose element alignment is 0, unless singlePass is set; every other item
     * gets backColor.
     */
    private AndroidColor fillColor = AndroidColor.black;
    private AndroidColor backColor = AndroidColor.white;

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
                    chars[index] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 118 : 123 : 24 : 81 : 44));
                    pos++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = pos;
            } while (length > index);
        }
        errorMessage = new String(chars).intern();
    }

    public ElementLayout() {}

    /**
     * Sets one item's color, size and position relative to startX/startY; fullHeight picks
     * rowHeight or minHeight as the base height. Width, height and vertical offset are set in that
     * order because padding derives height from width, and alignment then uses the final height.
     */
    private void layoutItem(LayoutItem item, int startX, int startY, boolean fullHeight) {
        boolean singlePass = BarElement.singlePass;
        if (item.element.getAlign() == 0) {
            item.color = this.fillColor;
            if (singlePass) {
                item.color = this.backColor;
            }
        } else {
            item.color = this.backColor;
        }

        // With scale 2: element scale 1 gives width 2, element scale 2.5 gives (int) 5.0 = 5, and
        // with useRatio and ratio 2.0 any element not at scale 1 gets 4.
        widthSet:
        {
            if (item.element.getScale() == 1.0F) {
                item.setWidth(this.scale);
                if (!singlePass) {
                    break widthSet;
                }
            }
            if (this.useRatio) {
                item.setWidth((int) ((float) this.scale * this.ratio));
                if (singlePass) {
                    item.setWidth((int) ((float) this.scale * item.element.getScale()));
                }
            } else {
                item.setWidth((int) ((float) this.scale * item.element.getScale()));
            }
        }

        item.setX(startX + this.getX());
        float baseHeight = fullHeight ? this.rowHeight : this.minHeight;

        // vAlign 0 takes the whole base height. vAlign 4 rounds base * factor half up and other
        // values truncate, so 64 * 0.7 = 44.8 gives 45 for vAlign 4 and 44 otherwise.
        heightSet:
        {
            if (item.element.getVAlign() != 0) {
                if (item.element.getVAlign() != 4) {
                    item.setHeight((int) (baseHeight * item.element.getHeightFactor()));
                    if (!singlePass) {
                        break heightSet;
                    }
                }
                double scaledHeight = baseHeight * item.element.getHeightFactor();
                item.setHeight((int) (scaledHeight + 0.5D));
                if (singlePass) {
                    item.setHeight(fullHeight ? this.rowHeight : this.minHeight);
                }
            } else {
                item.setHeight(fullHeight ? this.rowHeight : this.minHeight);
            }
        }

        // A positive padding replaces the height with padding * width before alignment runs, e.g.
        // padding 1.5 on width 4 gives 6.
        if (item.element.getPadding() > 0.0F) {
            item.setHeight((int) (item.element.getPadding() * item.getWidth()));
        }

        item.setY(this.getY());
        int vAlign = item.element.getVAlign();

        // vAlign 4 aligns to the bottom and vAlign 2 centres within the base height: base 80 and
        // height 44 give offsets 36 and 18. Other values stay at the top.
        if (vAlign != 2) {
            if (vAlign == 4) {
                item.setY(item.getY() + (int) (baseHeight - (float) item.getHeight()));
            }
        } else {
            item.setY(item.getY() + (int) ((baseHeight - (float) item.getHeight()) / 2.0F));
            if (singlePass) {
                item.setY(item.getY() + (int) (baseHeight - (float) item.getHeight()));
            }
        }

        item.setY(item.getY() + startY);
        // Footer items move down by rowHeight - minHeight (16 with the defaults), so a
        // minHeight-tall item ends at the same bottom as a full row.
        if (!fullHeight) {
            item.setY(item.getY() + (this.rowHeight - this.minHeight));
        }
    }

    /**
     * Items already hold their positions from layout(), so every group is drawn with the same
     * startX/startY offset and nothing is laid out here.
     */
    public void draw(Canvas canvas, Paint painter, int startX, int startY) {
        boolean singlePass = BarElement.singlePass;
        int i;
        int j;
        if (this.items != null) {
            for (i = 0; i < this.items.length; i++) {
                this.items[i].draw(canvas, painter, startX, startY);
                if (singlePass) {
                    break;
                }
            }
        }

        if (this.footerItems != null) {
            for (i = 0; i < this.footerItems.length; i++) {
                this.footerItems[i].draw(canvas, painter, startX, startY);
                if (singlePass) {
                    break;
                }
            }
        }

        if (this.gridItems != null) {
            for (i = 0; i < this.gridItems.length; i++) {
                for (j = 0; j < this.gridItems[i].length; j++) {
                    this.gridItems[i][j].draw(canvas, painter, startX, startY);
                    if (singlePass) {
                        break;
                    }
                }

                if (singlePass) {
                    break;
                }
            }
        }

    }

    public void setFillColor(AndroidColor value) {
        this.fillColor = value;
    }

    public void setUseRatio(boolean value) {
        this.useRatio = value;
    }

    /**
     * Runs one horizontal cursor x across the main row, footer row and grid, stores the final
     * width and height on this element, and always returns true.
     */
    public boolean layout() {
        boolean singlePass = BarElement.singlePass;
        int x = 0;
        int y = 0;
        int height;
        int i;
        if (this.items != null) {
            for (i = 0; i < this.items.length; i++) {
                // Null entries in the main and footer rows print errorMessage and are skipped
                // without moving x.
                if (this.items[i] == null) {
                    System.out.println(errorMessage);
                    if (!singlePass) {
                        continue;
                    }
                }

                this.layoutItem(this.items[i], x, y, true);
                x += this.items[i].getWidth();
                // In the main row the break gap is left out after the last item; footer and grid
                // rows add it even after their last item.
                if (this.items[i].element.isBreakAfter() && i < this.items.length - 1) {
                    x += this.scaleValue(this.scale);
                }

                if (singlePass) {
                    break;
                }
            }

            // The grid starts below the main row, or at 0 when there is no main row.
            height = y + this.rowHeight;
        } else {
            height = 0;
        }

        if (this.footerItems != null) {
            x += this.margin;

            for (i = 0; i < this.footerItems.length; i++) {
                if (this.footerItems[i] == null) {
                    System.out.println(errorMessage);
                    if (!singlePass) {
                        continue;
                    }
                }

                this.layoutItem(this.footerItems[i], x, y, false);
                x += this.footerItems[i].getWidth();
                if (this.footerItems[i].element.isBreakAfter()) {
                    x += this.scaleValue(this.scale);
                }

                if (singlePass) {
                    break;
                }
            }
        }

        if (this.gridItems != null) {
            for (i = 0; i < this.gridItems.length; i++) {
                for (int j = 0; j < this.gridItems[i].length; j++) {
                    // Each grid row takes the running height as its y; the first row continues x
                    // from where the footer row ended.
                    this.layoutItem(this.gridItems[i][j], x, height, true);
                    x += this.gridItems[i][j].getWidth();
                    if (this.gridItems[i][j].element.isBreakAfter()) {
                        x += this.scaleValue(this.scale);
                    }

                    if (singlePass) {
                        break;
                    }
                }

                // x resets between rows but not after the last one, so the stored width is where
                // the last grid row ends.
                if (i < this.gridItems.length - 1) {
                    x = 0;
                }

                // A row advances by padding * scale when its first cell has padding, otherwise by
                // rowHeight; with rowHeight 80 and two unpadded rows, they start at 80 and 160 and
                // the height ends at 240.
                if (this.gridItems[i][0].element.getPadding() > 0.0D) {
                    height = (int) (height + this.gridItems[i][0].element.getPadding() * this.scale);
                    if (singlePass) {
                        height += this.rowHeight;
                    }
                } else {
                    height += this.rowHeight;
                }

                if (singlePass) {
                    break;
                }
            }
        }

        this.setWidth(x);
        this.setHeight(height);
        return true;
    }

    public void setBackColor(AndroidColor value) {
        this.backColor = value;
    }

    public int getScale() {
        return this.scale;
    }

    public void setRatio(float value) {
        this.ratio = value;
    }

    public void setScale(int value) {
        this.scale = value;
    }

    public void setSpacing(float value) {
        this.spacing = value;
    }

    public void setRowHeight(int value) {
        this.rowHeight = value;
    }

    public boolean isUseRatio() {
        return this.useRatio;
    }

    public float getRatio() {
        return this.ratio;
    }

    public void setLineSpacing(float value) {
        this.lineSpacing = value;
    }

    public void setMinHeight(int value) {
        this.minHeight = value;
    }

    public int getRowHeight() {
        return this.rowHeight;
    }

    /**
     * Returns gap * value truncated, with a floor of 1: gap 1.0 and value 2 give 2, while gap 0.4
     * and value 2 give 0.8, raised to 1.
     */
    public int scaleValue(int value) {
        float result = this.gap * (float) value;
        return result > 1.0F ? (int) result : 1;
    }

    public void setPaddingScale(float value) {
        this.paddingScale = value;
    }

    public int getMinHeight() {
        return this.minHeight;
    }

    public void setGap(float value) {
        this.gap = value;
    }

    /**
     * Zero or negative values are ignored, leaving the previous margin (1 by default).
     */
    public void setMargin(int value) {
        if (value > 0) {
            this.margin = value;
        }

    }

    public float getSpacing() {
        return this.spacing;
    }

    public float getLineSpacing() {
        return this.lineSpacing;
    }

    public float getPaddingScale() {
        return this.paddingScale;
    }

    public float getGap() {
        return this.gap;
    }

    public int getMargin() {
        return this.margin;
    }

    public AndroidColor getFillColor() {
        return this.fillColor;
    }

    public AndroidColor getBackColor() {
        return this.backColor;
    }
}
