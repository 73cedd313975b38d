package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that fits its image and lets the user zoom it: pinch to zoom between the fitted size
 * and MAX_ZOOM times that, drag to pan while zoomed, double tap to zoom in or back out. The image
 * never leaves a gap at an edge it could cover, and is centred along a side it is smaller than.
 */
public class TouchImageView extends AppCompatImageView
{
    /**
     * Relative to the fitted size, where fZoom is 1.
     */
    private static final float MAX_ZOOM = 3.0f;

    private Matrix matrix;
    private float fZoom;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context)
    {
        super(context);
        initTouchImageView(context);
    }

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initTouchImageView(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initTouchImageView(context);
    }

    private void initTouchImageView(Context context)
    {
        matrix = new Matrix();
        fZoom = 1.0f;
        // Without MATRIX, setImageMatrix has no effect on drawing.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        // Does nothing until the view has a size; onSizeChanged fits the image then.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // A new image always starts fitted, dropping any zoom.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize also refits and drops the zoom.
        fitImage();
    }

    private float getContentWidth()
    {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float getContentHeight()
    {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * Scales the image to fit inside the view, centred, and drops any zoom. Nothing is done until
     * there is an image with a size and the view has been laid out.
     */
    private void fitImage()
    {
        Drawable drawable = getDrawable();
        // The ImageView constructor may set an image before this class has its matrix.
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        int nImageWidth = drawable.getIntrinsicWidth();
        int nImageHeight = drawable.getIntrinsicHeight();
        if (nImageWidth <= 0 || nImageHeight <= 0)
            return;

        // A 1000x500 image in 400x400 of content gets min(0.4, 0.8) = 0.4, drawn 400x200 and moved
        // down by 100.
        float fScale = Math.min(getContentWidth() / nImageWidth, getContentHeight() / nImageHeight);
        fZoom = 1.0f;
        matrix.setScale(fScale, fScale);
        // The matrix works in content coordinates, which is why zoomBy takes the padding off the
        // focus point.
        matrix.postTranslate((getContentWidth() - nImageWidth * fScale) / 2.0f,
                (getContentHeight() - nImageHeight * fScale) / 2.0f);
        setImageMatrix(matrix);
    }

    /**
     * Multiplies the zoom by fFactor about the focus point (view coordinates), within 1 and
     * MAX_ZOOM.
     */
    private void zoomBy(float fFactor, float fFocusX, float fFocusY)
    {
        float fNewZoom = Math.max(1.0f, Math.min(MAX_ZOOM, fZoom * fFactor));
        // The factor actually applied after clamping keeps the matrix and fZoom in step. At zoom
        // 2.5, a factor of 2 becomes 3 / 2.5 = 1.2.
        fFactor = fNewZoom / fZoom;
        fZoom = fNewZoom;
        matrix.postScale(fFactor, fFactor, fFocusX - getPaddingLeft(), fFocusY - getPaddingTop());
        keepInBounds();
    }

    private void keepInBounds()
    {
        Drawable drawable = getDrawable();
        // Reached only from touch handling, which returns early when there is no drawable.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        matrix.postTranslate(getBoundsShift(rect.left, rect.right, getContentWidth()),
                getBoundsShift(rect.top, rect.bottom, getContentHeight()));
        setImageMatrix(matrix);
    }

    /**
     * Shift along one axis that centres an image side shorter than the view, or closes a gap
     * between an image edge and the view edge.
     */
    private static float getBoundsShift(float fStart, float fEnd, float fViewSize)
    {
        if (fEnd - fStart <= fViewSize)
            return (fViewSize - (fEnd - fStart)) / 2.0f - fStart;
        if (fStart > 0)
            return -fStart;
        if (fEnd < fViewSize)
            return fViewSize - fEnd;
        return 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (getDrawable() == null)
            return super.onTouchEvent(event);

        // Both detectors see every event, so a pinch and a pan or tap can be tracked in the same
        // gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, a drag pans the image instead of scrolling or paging the parents.
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(fZoom > 1.0f);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            // Without true on down, the detector reports no scroll or tap for the gesture.
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            if (fZoom > 1.0f)
            {
                // The distances are old minus new position, so they are negated to move the image
                // with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // Zoomed in goes back to the fitted size; fitted goes to the largest zoom.
            zoomBy(fZoom > 1.0f ? 1.0f / fZoom : MAX_ZOOM, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Waits until a double tap is ruled out, so a double tap never also clicks.
            return performClick();
        }
    }
}
