package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Frame of a scrollable layout: children are laid out at their full height, and when that is more
 * than the frame gets, a vertical drag or fling scrolls the content.
 */
public class ContentFramePageScrollable
        extends ContentFramePage {
    private OverScroller scroller;
    private VelocityTracker velocityTracker;
    private int nTouchSlop;
    private int nMinFlingVelocity;
    private int nMaxFlingVelocity;
    private int nContentHeight;
    private float fLastY;
    private boolean bDragging;

    public ContentFramePageScrollable(@NonNull Context context) {
        super(context);
        initScroll(context);
    }

    public ContentFramePageScrollable(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initScroll(context);
    }

    public ContentFramePageScrollable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScroll(context);
    }

    public ContentFramePageScrollable(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initScroll(context);
    }

    private void initScroll(Context context) {
        scroller = new OverScroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        nTouchSlop = config.getScaledTouchSlop();
        nMinFlingVelocity = config.getScaledMinimumFlingVelocity();
        nMaxFlingVelocity = config.getScaledMaximumFlingVelocity();
    }

    /**
     * Children are first measured with no height limit to find the content height. Content that
     * fits is measured again against the real limit, so children that fill the frame still fill
     * it; taller content keeps its own height and the frame takes the limit.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int nMode = MeasureSpec.getMode(heightMeasureSpec);
        int nSize = MeasureSpec.getSize(heightMeasureSpec);

        // Measuring with no height limit makes the children report their full height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        nContentHeight = getMeasuredHeight();
        // The parent sets no limit, so the frame takes the content height and never scrolls.
        if (nMode == MeasureSpec.UNSPECIFIED)
            return;

        if (nContentHeight <= nSize) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // With an exact limit this is nSize. Content of 300 in an exact 500 leaves a content
            // height of 500 and nothing to scroll.
            nContentHeight = getMeasuredHeight();
            return;
        }
        // Children keep their unbounded height. Content of 1200 in a frame of 800 can scroll by
        // 400.
        setMeasuredDimension(getMeasuredWidth(), nSize);
    }

    private int getMaxScrollY() {
        // Never negative, even when the content is shorter than the frame.
        return Math.max(0, nContentHeight - getHeight());
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return direction < 0 ? getScrollY() > 0 : getScrollY() < getMaxScrollY();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A frame that grew, or content that shrank, must not stay scrolled past the end.
        if (getScrollY() > getMaxScrollY())
            scrollTo(0, getMaxScrollY());
    }

    /**
     * Takes the gesture from the children once it moves vertically past the touch slop in a
     * direction the content can still scroll; taps stay with the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fLastY = ev.getY();
                // A touch during a fling stops it and starts a new drag.
                bDragging = !scroller.isFinished();
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float fDelta = fLastY - ev.getY();
                // fDelta > 0 means the finger moved up. A drag the content cannot follow is left
                // to the children or the parent.
                if (!bDragging && Math.abs(fDelta) > nTouchSlop && canScrollVertically(fDelta > 0 ? 1 : -1)) {
                    bDragging = true;
                    // Starting from here keeps the slop distance from becoming a jump in the
                    // scroll.
                    fLastY = ev.getY();
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bDragging = false;
                break;
        }
        return bDragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Content that fits leaves touches to the frame's normal handling.
        if (getMaxScrollY() <= 0 && !bDragging)
            return super.onTouchEvent(ev);

        // Created on the first event and freed on up or cancel, so each gesture starts with a new
        // tracker.
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                fLastY = ev.getY();
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                float fDelta = fLastY - ev.getY();
                if (!bDragging && Math.abs(fDelta) > nTouchSlop) {
                    bDragging = true;
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (bDragging) {
                    // Clamped to 0..getMaxScrollY(), so a drag never scrolls past either end.
                    scrollTo(0, Math.max(0, Math.min(getMaxScrollY(), getScrollY() + (int) fDelta)));
                    fLastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (bDragging) {
                    // Pixels per second, capped at the system's maximum fling speed.
                    velocityTracker.computeCurrentVelocity(1000, nMaxFlingVelocity);
                    int nVelocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(nVelocity) > nMinFlingVelocity) {
                        // Velocity is negated because a finger moving down (positive velocity)
                        // scrolls toward the top. The fling stays within 0..getMaxScrollY().
                        scroller.fling(0, getScrollY(), 0, -nVelocity, 0, 0, 0, getMaxScrollY());
                        // Asks for the next frame; computeScroll then moves the content along the
                        // fling.
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                bDragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // True while the fling runs. Each frame scrolls and asks for the next one until the
        // scroller stops.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
