package com.android.xone.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;

import xone.utils.StringUtils;

/**
 * Round slider: a circular track starting at the top, a progress arc over it running clockwise
 * (or anticlockwise) from 0 to max, and a thumb at the arc's end. Touching or dragging anywhere
 * moves the progress to the touched angle.
 */
public class SeekArc extends View
{
    /**
     * Changes made by setMax and setProgress arrive with fromUser false, touches with true. Start
     * and stop bracket one touch gesture.
     */
    public interface OnSeekArcChangeListener
    {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint trackPaint;
    private final Paint progressPaint;
    private final RectF arcRect = new RectF();
    private Drawable thumb;
    private int nMax = 100;
    private int nProgress = 0;
    private boolean bClockwise = true;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context)
    {
        super(context);
        // Sizes are in dp: a 2 dp track, 4 dp progress and a 16 dp thumb, turned into pixels by
        // the screen density.
        float fDensity = getResources().getDisplayMetrics().density;
        trackPaint = newArcPaint(Color.LTGRAY, 2 * fDensity);
        progressPaint = newArcPaint(Color.rgb(0x33, 0xB5, 0xE5), 4 * fDensity);

        ShapeDrawable defaultThumb = new ShapeDrawable(new OvalShape());
        defaultThumb.getPaint().setColor(Color.rgb(0x33, 0xB5, 0xE5));
        // The thumb's intrinsic size also sets the arc radius, since updateArcRect leaves half of
        // it free on every side.
        defaultThumb.setIntrinsicWidth((int) (16 * fDensity));
        defaultThumb.setIntrinsicHeight((int) (16 * fDensity));
        thumb = defaultThumb;
    }

    private static Paint newArcPaint(int nColor, float fWidth)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(nColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fWidth);
        return paint;
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener)
    {
        this.listener = listener;
    }

    public void setMax(int nMax)
    {
        this.nMax = nMax;
        // Lowering max below the progress clamps the progress, and the listener hears it with
        // fromUser false.
        if (nProgress > nMax)
            updateProgress(nMax, false);
        invalidate();
    }

    public int getProgress()
    {
        return nProgress;
    }

    public void setProgress(int nProgress)
    {
        updateProgress(nProgress, false);
    }

    public void setThumb(Drawable thumb)
    {
        this.thumb = thumb;
        // A thumb of another size changes the radius, so the rectangle is rebuilt before the
        // redraw.
        updateArcRect();
        invalidate();
    }

    /**
     * Colours are given as text, as in "#FF0000"; text that does not parse keeps the colour.
     */
    public void setProgressBarColor(String sColor)
    {
        progressPaint.setColor(StringUtils.SafeToColor(sColor, progressPaint.getColor()));
        invalidate();
    }

    public void setTrackColor(String sColor)
    {
        trackPaint.setColor(StringUtils.SafeToColor(sColor, trackPaint.getColor()));
        invalidate();
    }

    public void setClockwise(boolean bClockwise)
    {
        this.bClockwise = bClockwise;
        invalidate();
    }

    /**
     * Clamps to 0..max; the listener hears only real changes.
     */
    private void updateProgress(int nNewProgress, boolean bFromUser)
    {
        // With max 100, -5 becomes 0 and 130 becomes 100.
        nNewProgress = Math.max(0, Math.min(nMax, nNewProgress));
        // Equal values neither notify nor redraw, so a drag that stays within one step fires
        // nothing.
        if (nNewProgress == nProgress)
            return;
        nProgress = nNewProgress;
        if (listener != null)
            listener.onProgressChanged(this, nProgress, bFromUser);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The arc rectangle depends on the view size, so it is rebuilt on every size change.
        updateArcRect();
    }

    /**
     * The largest circle that fits inside the padding with room for half the thumb all round.
     */
    private void updateArcRect()
    {
        int nWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int nHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float fThumbHalf = Math.max(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()) / 2.0f;
        // For example, 200x160 with no padding and a 16 px thumb gives 160/2 - 8 = 72. The radius
        // never goes below 0.
        float fRadius = Math.max(0, Math.min(nWidth, nHeight) / 2.0f - fThumbHalf);
        float fCenterX = getPaddingLeft() + nWidth / 2.0f;
        float fCenterY = getPaddingTop() + nHeight / 2.0f;
        arcRect.set(fCenterX - fRadius, fCenterY - fRadius, fCenterX + fRadius, fCenterY + fRadius);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Progress 25 of 100 sweeps 90 degrees. A max of 0 draws no arc instead of dividing by
        // zero.
        float fSweep = nMax > 0 ? 360.0f * nProgress / nMax : 0;
        if (!bClockwise)
            fSweep = -fSweep;

        // Canvas angles run clockwise from 3 o'clock, so -90 starts at the top. A negative sweep
        // runs anticlockwise.
        canvas.drawArc(arcRect, -90, 360, false, trackPaint);
        canvas.drawArc(arcRect, -90, fSweep, false, progressPaint);

        // Sweep 90 gives angle 0, which puts the thumb at the right edge.
        double dAngle = Math.toRadians(fSweep - 90);
        int nThumbX = (int) (arcRect.centerX() + arcRect.width() / 2 * Math.cos(dAngle));
        int nThumbY = (int) (arcRect.centerY() + arcRect.height() / 2 * Math.sin(dAngle));
        int nHalfWidth = thumb.getIntrinsicWidth() / 2;
        int nHalfHeight = thumb.getIntrinsicHeight() / 2;
        thumb.setBounds(nThumbX - nHalfWidth, nThumbY - nHalfHeight, nThumbX + nHalfWidth, nThumbY + nHalfHeight);
        thumb.draw(canvas);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
            return false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                updateOnTouch(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                updateOnTouch(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                break;
        }
        // Returning true claims the gesture, so the move and up events keep coming here.
        return true;
    }

    /**
     * The angle from the top, measured in the arc's direction, picks the progress: with max 20,
     * a touch at the right of a clockwise arc gives 5.
     */
    private void updateOnTouch(float fX, float fY)
    {
        // The y axis grows downward, so atan2(dx, -dy) is 0 at the top and grows clockwise. A
        // touch straight below the centre gives 180.
        double dDegrees = Math.toDegrees(Math.atan2(fX - arcRect.centerX(), arcRect.centerY() - fY));
        if (!bClockwise)
            dDegrees = -dDegrees;
        // Maps -180..180 onto 0..360.
        if (dDegrees < 0)
            dDegrees += 360;
        // Rounding puts a touch just left of the top on max: with max 20, 355 degrees gives 19.72
        // and then 20.
        updateProgress((int) Math.round(dDegrees / 360 * nMax), true);
    }
}
