/*
 * One filled rectangle linked to a BarElement; draw fills its bounds in its own color, shifted by
 * dx and dy onto the canvas.
 */
package com.a.a.a.b;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

class LayoutItem extends LayoutElement {

    public BarElement element = null;

    public LayoutItem() {
    }

    public void draw(Canvas canvas, Paint paint, int dx, int dy) {
        color.updatePaint(paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(dx + getLeft(), dy + getTop(), dx + getLeft() + getWidth(), dy + getTop() + getHeight()), paint);
    }

}
