package com.a.a.a.b;

/**
 * One bar or space of a symbol: its colour, its width in modules, whether a gap follows it, and
 * how tall it stands in its row (full height, or a share of it hung from the top, centred, or
 * standing on the bottom, as postal and EAN bars need).
 */
public class BarElement {

    /**
     * Neither flag is read or written anywhere in this class.
     */
    public static boolean singlePass = false;
    public static boolean flag = false;

    /**
     * vAlign holds exactly one of these at a time. Only the set...Height methods change it.
     */
    private static final int VALIGN_FULL = 0;
    private static final int VALIGN_TOP = 1;
    private static final int VALIGN_CENTER = 2;
    private static final int VALIGN_BOTTOM = 4;

    private int align = 0;
    private float width = 1.0f;
    private boolean breakAfter = false;
    /**
     * vAlign changes only together with heightFactor, in setTopHeight, setCenterHeight and
     * setBottomHeight.
     */
    private int vAlign = VALIGN_FULL;
    /**
     * Share of the row height, used with vAlign. 1 keeps the full height, and no range is enforced
     * here.
     */
    private float heightFactor = 1.0f;
    private float padding = 0.0f;

    public BarElement() {
    }

    /**
     * 0 draws a bar, 1 a space.
     */
    public void setType(int type) {
        align = type;
    }

    public void setColor(int color) {
        align = color;
    }

    /**
     * setType and setColor both write this field, so the one called last wins.
     */
    public int getAlign() {
        return align;
    }

    public void setWidth(float modules) {
        width = modules;
    }

    public float getScale() {
        return width;
    }

    public void setGapAfter(boolean gap) {
        breakAfter = gap;
    }

    public void setGuard(boolean gap) {
        breakAfter = gap;
    }

    public void setVisible(boolean gap) {
        breakAfter = gap;
    }

    public void setFilled(boolean gap) {
        breakAfter = gap;
    }

    /**
     * All four setters above write this one flag, so the one called last decides the result.
     */
    public boolean isBreakAfter() {
        return breakAfter;
    }

    public void setTopHeight(float share) {
        vAlign = VALIGN_TOP;
        heightFactor = share;
    }

    public void setCenterHeight(float share) {
        vAlign = VALIGN_CENTER;
        heightFactor = share;
    }

    public void setMidHeight(float share) {
        setCenterHeight(share);
    }

    public void setBottomHeight(float share) {
        vAlign = VALIGN_BOTTOM;
        heightFactor = share;
    }

    /**
     * Module height in module widths, for square matrix modules; 0 keeps the row height.
     */
    public void setSpacing(float modules) {
        padding = modules;
    }

    public int getVAlign() {
        return vAlign;
    }

    public float getHeightFactor() {
        return heightFactor;
    }

    public float getPadding() {
        return padding;
    }
}
