/*
 * Keeps one rectangle in an Android RectF, together with a fill color, and exposes it through
 * integer getters and paired int and float setters. Setting left or top moves the whole box and
 * keeps its size. Setting width or height moves only the right or bottom edge. Every getter
 * truncates toward zero.
 */
package com.a.a.a.b;

import android.graphics.RectF;

import com.onbarcode.barcode.android.AndroidColor;

class LayoutElement {

    public AndroidColor color;

    private RectF bounds;

    public LayoutElement() {
        bounds = new RectF(0f, 0f, 0f, 0f);
        color = AndroidColor.white;
    }

    /**
     * Converts a size into edges, e.g. (5, 10, 20, 30) gives left 5, top 10, right 25, bottom 40.
     */
    public LayoutElement(int left, int top, int width, int height) {
        bounds = new RectF(left, top, left + width, top + height);
        color = AndroidColor.white;
    }

    public LayoutElement(AndroidColor color) {
        bounds = new RectF(0f, 0f, 0f, 0f);
        this.color = color;
    }

    public int getLeft() {
        return (int) bounds.left;
    }

    /**
     * Width is read before the move so the right edge follows, e.g. left 5, width 20, then
     * setLeft(8) gives right 28.
     */
    public void setLeft(float left) {
        float width = bounds.width();
        bounds.left = left;
        bounds.right = bounds.left + width;
    }

    public void setLeft(int left) {
        float width = bounds.width();
        bounds.left = left;
        bounds.right = bounds.left + width;
    }

    public int getTop() {
        return (int) bounds.top;
    }

    public void setTop(float top) {
        float height = bounds.height();
        bounds.top = top;
        bounds.bottom = bounds.top + height;
    }

    public void setTop(int top) {
        float height = bounds.height();
        bounds.top = top;
        bounds.bottom = bounds.top + height;
    }

    public int getWidth() {
        return (int) bounds.width();
    }

    public void setWidth(float width) {
        bounds.right = bounds.left + width;
    }

    public void setWidth(int width) {
        bounds.right = bounds.left + width;
    }

    public int getHeight() {
        return (int) bounds.height();
    }

    public void setHeight(float height) {
        bounds.bottom = bounds.top + height;
    }

    public void setHeight(int height) {
        bounds.bottom = bounds.top + height;
    }

    public int getX() { return getLeft(); }
    public void setX(float x) { setLeft(x); }
    public int getY() { return getTop(); }
    public void setY(float y) { setTop(y); }

    /**
     * Returns the live RectF, so edits to it change this element.
     */
    public RectF getBounds() {
        return bounds;
    }

}
