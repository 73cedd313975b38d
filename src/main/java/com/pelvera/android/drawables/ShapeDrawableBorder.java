/*
 * Paints a shape with a solid background and a border in the foreground color. If all four side
 * widths are positive, the whole shape outline is stroked at once. Otherwise the shape is filled
 * and one line is drawn for each positive side. The left width always equals the border width
 * passed in.
 */
package com.pelvera.android.drawables;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Build;

import androidx.annotation.NonNull;

public class ShapeDrawableBorder extends ShapeDrawable {
    private final int nLeftBorder;
    private final int nTopBorder;
    private final int nRightBorder;
    private final int nBottomBorder;
    private final int nForecolor;
    private final int nBackgroundColor;
    private final int nBorderWidth;

    public ShapeDrawableBorder(Shape s, int forecolor, int backgroundColor, int borderWidth, int topBorder, int rightBorder, int bottomBorder) {
        super(s);
        nForecolor = forecolor;
        nBackgroundColor = backgroundColor;
        nBorderWidth = borderWidth;
        // The left side takes the general border width; the other three sides come from their own
        // arguments.
        nLeftBorder = nBorderWidth;
        nTopBorder = topBorder;
        nRightBorder = rightBorder;
        nBottomBorder = bottomBorder;
    }

    @Override
    protected void onDraw(Shape s, Canvas canvas, Paint paint) {

        Paint strokePaint = new Paint();
        Rect r = new Rect();
        getPadding(r);

        float h = s.getHeight();
        float w = s.getWidth();

        // With every side positive, the anti-aliased fill and then the stroke are both drawn
        // through the shape itself, so the outline follows its geometry.
        if ((nLeftBorder > 0) && (nTopBorder > 0) && (nRightBorder > 0) && (nBottomBorder > 0)) {

            strokePaint.setAntiAlias(true);

            strokePaint.setColor(nBackgroundColor);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setStrokeWidth(nBorderWidth);

            s.draw(canvas, strokePaint);

            strokePaint.setColor(nForecolor);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(nBorderWidth);

            s.draw(canvas, strokePaint);
        } else {

            // In the per-side case the fill is not anti-aliased. Lines are then drawn only for
            // sides with width above zero.
            strokePaint.setColor(nBackgroundColor);
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setStrokeWidth(1);

            s.draw(canvas, strokePaint);

            strokePaint.setColor(nForecolor);
            strokePaint.setStyle(Paint.Style.STROKE);

            if (nLeftBorder > 0) {
                strokePaint.setStrokeWidth(nLeftBorder);
                canvas.drawLine(0, 0, 0, h, strokePaint);
            }

            if (nTopBorder > 0) {
                strokePaint.setStrokeWidth(nTopBorder);
                canvas.drawLine(0, 0, w, 0, strokePaint);
            }

            if (nRightBorder > 0) {
                strokePaint.setStrokeWidth(nRightBorder);
                // The line is centered at w minus the right width. For w=100 and a right width of
                // 4 it is drawn at x=96, covering 94 to 98.
                canvas.drawLine(w - nRightBorder, 0, s.getWidth() - nRightBorder, h, strokePaint);
            }

            if (nBottomBorder > 0) {
                // The bottom line uses a fixed width of 2 and sits above the bottom by the
                // drawable's bottom padding.
                strokePaint.setStrokeWidth(2);
                canvas.drawLine(0, h - r.bottom, w, h - r.bottom, strokePaint);
            }
        }
    }

    @NonNull
    @Override
    public Drawable mutate() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Rect rect = new Rect();

            // getPadding returns false and zeroes the rect when no padding is set. That zero rect
            // is then applied as explicit padding before delegating to the superclass.
            if (!getPadding(rect))
                setPadding(rect);
        }

        return super.mutate();
    }

}
