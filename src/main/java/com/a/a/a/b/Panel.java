/*
 * Builds and draws a bar symbol as nested boxes: a margin ring around a spacing box around a grid
 * of bar items, plus a legend of text items and an optional overlay string. setEncoder must come
 * first, because setOptions, updateLayout and assignBars call the encoder directly. The loading
 * methods fill the grid's arrays, and assignBars points legend items at those same arrays.
 * applyMargins and applyColors set insets and colors, fitToSize or layoutContent sizes everything
 * from the grid outward, and drawRotated paints. All child positions are relative to the panel's
 * top-left.
 */
package com.a.a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syderix.writer.core.symbology.AbstractSymbology;
import com.calnodor.rules.RuleTokenizer;
import com.onbarcode.barcode.android.AndroidColor;
import com.onbarcode.barcode.android.AndroidFont;

public class Panel extends LayoutElement {

    private ElementLayout grid = new ElementLayout();
    /**
     * Padding between the margin ring and the grid; applyMargins sets it and fitToSize scales it.
     */
    private Spacing spacing = new Spacing();
    private Margin margin = new Margin();
    private TextBlock legend = new TextBlock();
    public AndroidFont labelFont;
    public AndroidColor labelColor;
    public AndroidFont valueFont;
    public AndroidColor valueColor;
    private AbstractSymbology encoder = null;
    /**
     * Bar width multiplier sent to grid.setScale and the base of the 10 × scale padding; fitToSize
     * multiplies it by whole-number ratios.
     */
    public int scale;
    /**
     * Row height used when the encoder ratio is not positive, and the base of the grid's minimum
     * height.
     */
    public int minHeight;
    /**
     * marginLeft and marginTop shift the panel from the target rectangle in drawRotated. fitToSize
     * adds leftover space to them and gives the rest to extraLeft and extraTop.
     */
    public int marginLeft;
    public int extraLeft;
    public int marginTop;
    public int extraTop;
    public int offset;
    public int gap;
    public int cellSize;
    public int maxLength;
    public int borderWidth;
    public int borderSpacing;
    public AndroidColor borderColor;
    public AndroidColor backgroundColor;
    /**
     * After construction these four change only through setOptions.
     */
    private int alignment = 0;
    private boolean reversed = false;
    private int spacingMode = 0;
    private boolean visible = true;
    private boolean showText;
    private String text;
    private AndroidFont textFont;
    private AndroidColor textColor;
    /**
     * 1 means the overlay draws on every drawBlock; n of 2 or more gives roughly a one-in-n
     * chance.
     */
    private int textChance;
    private int quietZone;

    private static final String FONT_NAME;

    static {
        // XOR-decodes the string constant
        char[] chars = "".toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key == 0 ? 62 : key == 1 ? 32 : key == 2 ? 95 : key == 3 ? 94 : 115));
            index++;
        } while (index < chars.length);
        FONT_NAME = new String(chars).intern();
    }

    public Panel() {
        boolean flag = BarElement.flag;
        labelFont = new AndroidFont(FONT_NAME, 0, 9);
        labelColor = AndroidColor.black;
        valueFont = new AndroidFont(FONT_NAME, 0, 9);
        valueColor = AndroidColor.black;
        scale = 1;
        minHeight = 80;
        marginLeft = 0;
        extraLeft = 0;
        marginTop = 0;
        extraTop = 0;
        gap = 0;
        cellSize = 32;
        maxLength = 80;
        borderWidth = 3;
        borderSpacing = 3;
        borderColor = AndroidColor.black;
        backgroundColor = AndroidColor.white;
        alignment = 0;
        spacingMode = 0;
        visible = true;
        showText = false;
        text = "";
        textFont = new AndroidFont(FONT_NAME, 0, 12);
        textColor = AndroidColor.red;
        textChance = 1;
        quietZone = 0;
        if (flag) {
            AbstractSymbology.counter++;
        }
    }

    /**
     * margin.left 3 and spacing.left 20 with left 0 put the grid at x 23.
     */
    private void layoutChildren(int left, int top) {
        margin.setLeft(left);
        margin.setTop(top);
        spacing.setLeft(margin.getLeft() + margin.left);
        spacing.setTop(margin.getTop() + margin.top);
        grid.setLeft(spacing.getLeft() + spacing.left);
        grid.setTop(spacing.getTop() + spacing.top);
    }

    /**
     * Paints back to front, so later fills cover earlier ones: background, margin box, spacing
     * box, grid, legend, then overlay. As a result the margin color shows only as the ring outside
     * the spacing box. The overlay's y is a baseline 12 pixels below the grid's top.
     */
    private void drawBlock(Canvas canvas, Paint paint) {
        color.updatePaint(paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight()), paint);
        if (margin.getWidth() > 0 && margin.getHeight() > 0) {
            margin.color.updatePaint(paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new RectF(getLeft() + margin.getLeft(), getTop() + margin.getTop(), getLeft() + margin.getLeft() + margin.getWidth(), getTop() + margin.getTop() + margin.getHeight()), paint);
        }
        if (spacing.getWidth() > 0 && spacing.getHeight() > 0) {
            spacing.color.updatePaint(paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new RectF(getLeft() + spacing.getLeft(), getTop() + spacing.getTop(), getLeft() + spacing.getLeft() + spacing.getWidth(), getTop() + spacing.getTop() + spacing.getHeight()), paint);
        }
        grid.draw(canvas, paint, getLeft(), getTop());
        if (visible) {
            labelFont.updatePaint(paint);
            legend.draw(canvas, paint, getLeft(), getTop());
        }
        if (showText && shouldDrawText()) {
            textColor.updatePaint(paint);
            textFont.updatePaint(paint);
            canvas.drawText(text, getLeft() + grid.getLeft(), getTop() + grid.getTop() + 12, paint);
        }
    }

    /**
     * Rotates about the rectangle's center: orientation 1, 2 and 3 give 90, 180 and 270 degrees,
     * and any other value draws unrotated. Every path restores the saved canvas, so the rotation
     * does not reach later drawing.
     */
    public void drawRotated(Canvas canvas, Paint paint, int orientation, RectF rect) {
        setLeft(rect.left + marginLeft);
        setTop(rect.top + marginTop);
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        canvas.save();
        if (orientation == 1) {
            canvas.rotate(90.0f, centerX, centerY);
            drawBlock(canvas, paint);
            canvas.restore();
            return;
        } else if (orientation == 2) {
            canvas.rotate(180.0f, centerX, centerY);
            drawBlock(canvas, paint);
            canvas.restore();
            return;
        } else if (orientation == 3) {
            canvas.rotate(270.0f, centerX, centerY);
        }
        drawBlock(canvas, paint);
        canvas.restore();
    }

    public void setEncoder(AbstractSymbology AbstractSymbology) {
        encoder = AbstractSymbology;
    }

    public void setBorderColor(AndroidColor borderColor) {
        this.borderColor = borderColor;
    }

    public void setBackgroundColor(AndroidColor backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextFont(AndroidFont textFont) {
        this.textFont = textFont;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    /**
     * Border color goes to the margin ring and, for now, the grid fill. updateLayout later
     * replaces the grid fill with the encoder's color, so this must run after the last
     * updateLayout to keep it.
     */
    public void applyColors() {
        AndroidColor background = color = backgroundColor;
        AndroidColor border = margin.color = borderColor;
        spacing.color = background;
        grid.setFillColor(border);
        grid.setBackColor(backgroundColor);
        legend.color = backgroundColor;
        legend.titleColor = labelColor;
        legend.captionColor = valueColor;
    }

    /**
     * The current width and height are the target, so the caller sets them to the available area
     * first. A panel without grid rows uses growToFit, and one with rows uses scaleToFit.
     */
    public void fitToSize(boolean autoResize, int horizontalAlign) {
        int width = getWidth();
        int height = getHeight();
        if (grid.gridItems == null || grid.gridItems.length == 0) {
            growToFit(autoResize, horizontalAlign, width, height);
            if (!BarElement.flag) {
                return;
            }
        }
        scaleToFit(autoResize, horizontalAlign, width, height);
    }

    /**
     * With autoResize and a wider target, scales by the whole width ratio: 300 over 120 gives 2,
     * which doubles scale, the horizontal padding and both margin axes. Leftover width goes
     * entirely to extraLeft for align 0 or to marginLeft for 2. Otherwise it is split with the odd
     * unit on extraLeft, e.g. 61 becomes 30 and 31. A taller target adds the whole gap to
     * minHeight, and any rest is split top and bottom.
     */
    private void growToFit(boolean autoResize, int horizontalAlign, int width, int height) {
        boolean flag = BarElement.flag;
        int offset;
        updateLayout();
        layoutContent();
        if (width > getWidth()) {
            if (autoResize) {
                int ratio = width / getWidth();
                spacing.scale(ratio, 1);
                margin.scale(ratio, ratio);
                scale *= ratio;
                updateLayout();
                layoutContent();
            }
            offset = width - getWidth();
            // With the flag set, a left or right placement also falls through to centering
            placement: {
                if (horizontalAlign == 0) {
                    extraLeft += offset;
                    if (!flag) {
                        break placement;
                    }
                }
                if (horizontalAlign == 2) {
                    marginLeft += offset;
                    if (!flag) {
                        break placement;
                    }
                }
                marginLeft += offset / 2;
                extraLeft += offset - offset / 2;
            }
        }
        if (height > getHeight()) {
            if (autoResize) {
                minHeight += height - getHeight();
                updateLayout();
                layoutContent();
            }
            offset = height - getHeight();
            marginTop += offset / 2;
            extraTop += offset - offset / 2;
        }
    }

    /**
     * Both axes use whole ratios, and each stays 1 without autoResize. For example, 250 × 200 over
     * 100 × 90 gives 2 and 2, which doubles scale, minHeight, spacing and margin before one
     * relayout. Leftovers are then placed as in growToFit, with horizontalScale reused to hold
     * them.
     */
    private void scaleToFit(boolean autoResize, int horizontalAlign, int width, int height) {
        boolean flag = BarElement.flag;
        int horizontalScale = 1;
        int verticalScale = 1;
        updateLayout();
        layoutContent();
        if (autoResize && width > getWidth()) {
            horizontalScale = width / getWidth();
        }
        if (autoResize && height > getHeight()) {
            verticalScale = height / getHeight();
        }
        scale *= horizontalScale;
        minHeight *= verticalScale;
        spacing.scale(horizontalScale, verticalScale);
        margin.scale(horizontalScale, verticalScale);
        updateLayout();
        layoutContent();
        horizontalScale = width - getWidth();
        if (horizontalScale > 0) {
            placement: {
                if (horizontalAlign == 0) {
                    extraLeft += horizontalScale;
                    if (!flag) {
                        break placement;
                    }
                }
                if (horizontalAlign == 2) {
                    marginLeft += horizontalScale;
                    if (!flag) {
                        break placement;
                    }
                }
                marginLeft += horizontalScale / 2;
                extraLeft += horizontalScale - horizontalScale / 2;
            }
        }
        horizontalScale = height - getHeight();
        if (horizontalScale > 0) {
            marginTop += horizontalScale / 2;
            extraTop += horizontalScale - horizontalScale / 2;
        }
    }

    public AbstractSymbology getEncoder() {
        return encoder;
    }

    public void setOptions(boolean reversed, int spacingMode, int alignment, boolean visible) {
        this.reversed = encoder.resolveReversed(reversed);
        this.spacingMode = encoder.resolveSpacingMode(spacingMode);
        this.alignment = encoder.resolveAlignment(alignment);
        this.visible = encoder.resolveVisible(visible);
    }

    /**
     * Returns 4096 without an encoder and 0 otherwise. Bars are wrapped in new LayoutItems: a flat
     * list for grid.items and rows for grid.gridItems, where each row is sized by the first row's
     * length. A null or empty result leaves the previous array in place.
     */
    public int loadSymbols(RuleTokenizer input) {
        boolean flag = BarElement.flag;
        if (encoder == null) {
            return 4096;
        }
        int[] codes = encoder.encode(input);
        if (reversed) {
            codes = encoder.reverseRows(codes);
        }
        BarElement[] elements = encoder.buildBars(codes);
        if (elements != null && elements.length > 0) {
            grid.items = new LayoutItem[elements.length];
            int i = 0;
            while (true) {
                if (i >= elements.length) {
                    break;
                }
                grid.items[i] = new LayoutItem();
                grid.items[i].element = elements[i];
                i++;
                if (flag) {
                    break;
                }
            }
        }
        BarElement[][] columnElements = encoder.buildGridBars(codes);
        if (columnElements != null && columnElements.length > 0) {
            grid.gridItems = new LayoutItem[columnElements.length][columnElements[0].length];
            int i = 0;
            while (i < columnElements.length) {
                int j = 0;
                while (true) {
                    if (j >= columnElements[i].length) {
                        break;
                    }
                    grid.gridItems[i][j] = new LayoutItem();
                    grid.gridItems[i][j].element = columnElements[i][j];
                    j++;
                    if (flag) {
                        break;
                    }
                }
                i++;
                if (flag) {
                    break;
                }
            }
        }
        return 0;
    }

    /**
     * Returns 256 and keeps the old footer when the encoder yields no bars.
     */
    public int loadRowSymbols(int[] input) {
        boolean flag = BarElement.flag;
        if (encoder == null) {
            return 4096;
        }
        BarElement[] items = encoder.encodeRow(input, 1);
        if (items != null && items.length > 0) {
            grid.footerItems = new LayoutItem[items.length];
            for (int i = 0; i < items.length; i++) {
                grid.footerItems[i] = new LayoutItem();
                grid.footerItems[i].element = items[i];
                if (flag) {
                    break;
                }
            }
            return 0;
        }
        return 256;
    }

    /**
     * Does nothing while the legend is hidden. With both lists non-empty, the legend holds
     * sections pointing at grid.items, then spacers pointing at grid.footerItems. With only
     * sections, it holds those. With no sections, it is unchanged. Children share the arrays
     * themselves, so reloading symbols afterwards leaves the legend on the old arrays.
     */
    public void assignBars(int[] tilded, int[] delimiter) {
        boolean flag = BarElement.flag;
        if (!visible) {
            return;
        }
        TextItem[] sections = encoder.buildItems(tilded, reversed);
        TextItem[] spacers = encoder.buildFooterItems(delimiter, reversed, 1);
        if (sections != null && sections.length > 0) {
            if (spacers != null && spacers.length > 0) {
                legend.items = new TextItem[sections.length + spacers.length];
                for (int i = 0; i < sections.length; i++) {
                    legend.items[i] = sections[i];
                    legend.items[i].children = grid.items;
                    if (flag) {
                        break;
                    }
                }
                for (int i = sections.length; i < legend.items.length; i++) {
                    legend.items[i] = spacers[i - sections.length];
                    legend.items[i].children = grid.footerItems;
                    if (flag) {
                        break;
                    }
                }
                if (!flag) {
                    return;
                }
            }
            legend.items = new TextItem[sections.length];
            for (int i = 0; i < legend.items.length; i++) {
                legend.items[i] = sections[i];
                legend.items[i].children = grid.items;
                if (flag) {
                    break;
                }
            }
        }
    }

    /**
     * Row height is scale times a positive encoder ratio, truncated, e.g. 2 × 12.5 gives 25. The
     * grid minimum is the padding scale times minHeight, e.g. 0.5 × 80 gives 40.
     */
    public void updateLayout() {
        grid.setScale(scale);
        float ratio = encoder.getRatio();
        if (ratio > 0.0f) {
            grid.setRowHeight((int) (scale * ratio));
            if (BarElement.flag) {
                grid.setRowHeight(minHeight);
            }
        } else {
            grid.setRowHeight(minHeight);
        }
        grid.setFillColor(encoder.getColor());
        grid.setRatio(encoder.getSpacing());
        grid.setGap(encoder.getLineSpacing());
        grid.setMinHeight((int) (encoder.getPaddingScale() * minHeight));
        grid.setMargin(offset);
        legend.titleFont = labelFont;
        legend.captionFont = valueFont;
    }

    /**
     * spacingMode 1 pads all sides by 10 × scale, 2 pads left and right only, and other values
     * clear the padding. alignment 1 uses borderWidth sides and borderSpacing top and bottom, 2
     * uses only top and bottom, and others clear the margin. Calling this before fitToSize lets
     * the fit scale these values too.
     */
    public void applyMargins(boolean showQuiet, int quietBarAdditionLeft, int quietBarAdditionRight, boolean puddingBar) {
        boolean flag = BarElement.flag;
        int horizontalPadding = scale * 10;
        int verticalPadding = scale * 10;
        // With the flag set, each case falls through to the next one
        spacingSet: {
            noSpacing: {
                if (spacingMode == 1) {
                    spacing.left = horizontalPadding;
                    spacing.right = horizontalPadding;
                    spacing.top = verticalPadding;
                    spacing.bottom = verticalPadding;
                    if (!flag) {
                        break spacingSet;
                    }
                } else if (spacingMode != 2) {
                    break noSpacing;
                }
                spacing.left = horizontalPadding;
                spacing.right = horizontalPadding;
                spacing.top = 0;
                spacing.bottom = 0;
                if (!flag) {
                    break spacingSet;
                }
            }
            spacing.left = 0;
            spacing.right = 0;
            spacing.top = 0;
            spacing.bottom = 0;
        }
        marginSet: {
            if (alignment == 1) {
                margin.left = borderWidth;
                margin.right = borderWidth;
                margin.top = borderSpacing;
                margin.bottom = borderSpacing;
                if (!flag) {
                    return;
                }
            } else if (alignment != 2) {
                break marginSet;
            }
            margin.left = 0;
            margin.right = 0;
            margin.top = borderSpacing;
            margin.bottom = borderSpacing;
            if (!flag) {
                return;
            }
        }
        margin.left = 0;
        margin.right = 0;
        margin.top = 0;
        margin.bottom = 0;
    }

    /**
     * Sizes from the inside out, starting from the origin: a 200 × 80 grid with spacing 10 and
     * margin 3 on every side gives a 220 × 100 spacing box and a 226 × 106 panel.
     */
    public void layoutContent() {
        boolean flag = BarElement.flag;
        int legendBottom = 0;
        layoutChildren(0, 0);
        grid.layout();
        legend.measure();
        spacing.setWidth(spacing.left + grid.getWidth() + spacing.right);
        spacing.setHeight(spacing.top + grid.getHeight() + spacing.bottom);
        margin.setWidth(margin.left + spacing.getWidth() + margin.right);
        margin.setHeight(margin.top + spacing.getHeight() + margin.bottom);
        legend.computeBounds();
        setWidth(margin.getWidth());
        setHeight(margin.getHeight());
        // A legend rising above the origin pushes every box down by that overhang and adds it to
        // the height, e.g. a top of -14 moves the grid 14 down.
        if (legend.bounds != null && legend.bounds.top < 0.0f) {
            int drift = (int) (0.0f - legend.bounds.top);
            layoutChildren(0, drift);
            grid.layout();
            legend.computeBounds();
            setHeight(drift + margin.getHeight());
        }
        if (legend != null && visible) {
            if (legend.items != null) {
                // Only the first legend item's bottom is checked.
                int legendTop = legend.items[0].getTop();
                legendBottom = legend.items[0].getHeight() + legendTop;
            }
            if (getHeight() < legendBottom) {
                setHeight(legendBottom);
            }
            if (AbstractSymbology.counter != 0) {
                BarElement.flag = !flag;
            }
        }
    }

    public void setTextColor(AndroidColor color) {
        textColor = color;
    }

    public void setTextChance(int chance) {
        textChance = chance < 2 ? 1 : chance;
    }

    /**
     * Rolls 0 to 999 and draws when the roll is a multiple of textChance. With 4, 250 of the 1000
     * rolls pass.
     */
    private boolean shouldDrawText() {
        int roll = (int) (Math.random() * 1000.0d);
        if (textChance < 2) {
            return true;
        }
        return roll % textChance == 0;
    }

    public void setQuietZone(int zone) {
        quietZone = zone;
    }

}
