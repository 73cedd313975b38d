/*
 * Draws a tab-shaped background from an open polyline whose vertical sides are inset from each end
 * by the radius plus a correction. The fill uses a vertical gradient and the stroke uses a single
 * color. onDraw builds the path with makeTabPath, fills it, then strokes the same path with the
 * same Paint object. When closed is set, it also draws a straight line along the open edge.
 * Rounded joins come from a CornerPathEffect set once on that shared paint.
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

public class CornersDrawableBorder extends ShapeDrawable {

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
    /**
     * Extra horizontal inset added to _radius when placing the inner vertical sides of the tab.
     */
    private float _correct;

    public CornersDrawableBorder(Shape s, int orientation, int forecolor, int[] bgcolor, int borderWidth,
                                 boolean closed, int forecolorClose, float radius, int correct) {
        super(s);
        _orientation = orientation;
        _forecolor = forecolor;
        _forecolorClose = forecolorClose;
        _closed = closed;
        _bgcolor = bgcolor;
        _radius = radius;
        _borderWidth = borderWidth;
        // All four side widths start equal to the single border width.
        _leftBorder = _borderWidth;
        _topBorder = _borderWidth;
        _rightBorder = _borderWidth;
        _bottomBorder = _borderWidth;
        _correct = correct;
    }

    private Path makeTabPath(Shape s) {
        Path path = new Path();

        try {
            // Orientation 1 leaves the top open. For w=100, h=20, radius=5 and correct=2, the path
            // runs (0,0)→(7,0)→(7,20)→(93,20)→(93,0)→(100,0).
            if (_orientation == 1) {
                path.moveTo(0, 0);
                path.lineTo(_radius + _correct, 0);
                path.lineTo(_radius + _correct, s.getHeight());
                path.lineTo(s.getWidth() - _radius - _correct, s.getHeight());
                path.lineTo(s.getWidth() - _radius - _correct, 0);
                path.lineTo(s.getWidth(), 0);
            } else {
                // Any other orientation mirrors the path so the bottom is open. The first segment
                // ends borderWidth above the bottom, which slants that edge.
                path.moveTo(0, s.getHeight());
                path.lineTo(_radius + _correct, s.getHeight() - _borderWidth);
                path.lineTo(_radius + _correct, 0);
                path.lineTo(s.getWidth() - _radius - _correct, 0);
                path.lineTo(s.getWidth() - _radius - _correct, s.getHeight());
                path.lineTo(s.getWidth(), s.getHeight());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }


    @Override
    protected void onDraw(Shape s, Canvas canvas, Paint paint) {
        Paint fillPaint = new Paint();
        // The border is drawn with the same paint, so it keeps the corner path effect
        Paint strokePaint = fillPaint;

        Rect r = new Rect();
        getPadding(r);

        Path p = makeTabPath(s);

        float h = s.getHeight();
        float w = s.getWidth();

        // The radius rounds each vertex of the path. Filling the open path closes it implicitly
        // between its end points.
        fillPaint.setPathEffect(new CornerPathEffect(_radius));
        // With null positions the colors are spaced evenly from y=0 to h plus the border width, so
        // the last color stop lies just below the shape.
        fillPaint.setShader(new LinearGradient(0, 0, 0, h + _borderWidth, _bgcolor, null, Shader.TileMode.CLAMP));
        fillPaint.setStyle(Paint.Style.FILL);

        canvas.drawPath(p, fillPaint);

        // The shader has to be cleared, or the stroke would be painted with the gradient instead
        // of _forecolor.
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

                // The closing line goes on the open edge: y=0 for orientation 1, y=h otherwise.
                if (_orientation == 1)
                    canvas.drawLine(0, 0, w, 0, strokePaint);
                else
                    canvas.drawLine(0, h, w, h, strokePaint);
            }
        } catch (Exception ignored) {
        }
    }
}
