/*
 * Draws an open rectangle whose fill is a vertical gradient and whose outline is a solid stroke
 * with rounded corners. makeTabPath builds three sides. For orientation 1 the far side is pushed
 * ten border widths past the shape's height, which moves its corners below the drawn area. onDraw
 * fills that path with an anti-aliased gradient paint, then reuses the same paint to stroke it.
 * When closed is set, it also draws a straight line across the open edge.
 */
package com.pelvera.android.drawables;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class OpenRectDrawableBorder extends ShapeDrawable {

    int _leftBorder;
    int _topBorder;
    int _rightBorder;
    int _bottomBorder;
    int _borderWidth;

    private int _orientation;
    int _forecolor;
    private int _forecolorClose;
    private boolean _closed;
    int[] _bgcolor;
    float _leftRadius, _rightRadius, _topRadius, _bottomRadius;
    float _radius;

    public OpenRectDrawableBorder(Shape s, int orientation, int forecolor, int[] bgcolor, int borderWidth,
                                  boolean closed, int forecolorClose, float radius, int correct) {
        super(s);
        _orientation = orientation;
        _forecolor = forecolor;
        _forecolorClose = forecolorClose;
        _closed = closed;
        _bgcolor = bgcolor;
        _radius = radius;
        _borderWidth = borderWidth;
        _leftBorder = _borderWidth;
        _topBorder = _borderWidth;
        _rightBorder = _borderWidth;
        _bottomBorder = _borderWidth;
    }

    /**
     * Example for orientation 1 with w=80, h=40 and borderWidth=2: (0,0)→(0,60)→(80,60)→(80,0),
     * leaving the top open.
     */
    private Path makeTabPath(float w, float h) {
        Path path = new Path();

        try {
            if (_orientation == 1) {
                path.moveTo(0, 0);
                path.lineTo(0, h + _borderWidth * 10);
                path.lineTo(w, h + _borderWidth * 10);
                path.lineTo(w, 0);
            } else {
                // This branch starts at the bottom-left, rises to the top, crosses, and descends
                // on the right to h plus ten border widths.
                path.moveTo(0, h);
                path.lineTo(0, 0);
                path.lineTo(w, 0);
                path.lineTo(w, h + _borderWidth * 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    @Override
    protected void onDraw(Shape s, Canvas canvas, Paint paint) {
        Paint fillPaint = new Paint();
        // The border is drawn with the same paint, so it keeps the corner path effect and anti-aliasing
        Paint strokePaint = fillPaint;

        Rect r = new Rect();
        getPadding(r);

        float h = s.getHeight();
        float w = s.getWidth();

        Path p = makeTabPath(w, h);

        fillPaint.setPathEffect(new CornerPathEffect(_radius));
        // The gradient runs vertically down the horizontal center, from y=0 to h plus one border
        // width.
        fillPaint.setShader(new LinearGradient(w / 2, 0, w / 2, h + _borderWidth, _bgcolor, null, Shader.TileMode.CLAMP));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        canvas.drawPath(p, fillPaint);

        // Clearing the shader makes the stroke use _forecolor rather than the gradient.
        strokePaint.setShader(null);
        strokePaint.setColor(_forecolor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(_borderWidth);

        canvas.drawPath(p, strokePaint);

        try {
            if (_closed) {
                strokePaint.setColor(_forecolorClose);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(_borderWidth);

                // The closing line spans the full width at y=0 for orientation 1 and at y=h
                // otherwise.
                if (_orientation == 1)
                    canvas.drawLine(0, 0, w, 0, strokePaint);
                else
                    canvas.drawLine(0, h, w, h, strokePaint);
            }
        } catch (Exception ignored) {
        }
    }
}
