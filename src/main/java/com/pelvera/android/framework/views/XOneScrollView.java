/*
 * Scroll container built on NestedScrollView whose touch scrolling can be switched off and which
 * reports scroll position changes to one registered listener. Scrolling starts enabled in every
 * constructor; setScrollingEnabled(false) makes onTouchEvent decline touch events.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.pelvera.interfaces.IScrollViewListener;

public class XOneScrollView extends NestedScrollView implements IScrollViewListener {

    private boolean bScrollingEnabled;
    /**
     * Single listener slot; setting a new one replaces the old, and null removes it.
     */
    private OnScrollChangedListener xoneOnScrollChangedListener;

    public XOneScrollView(@NonNull Context context) {
        super(context);
        init();
    }

    public XOneScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XOneScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.bScrollingEnabled = true;
    }

    public void setScrollingEnabled(boolean bScrollingEnabled) {
        this.bScrollingEnabled = bScrollingEnabled;
    }

    public boolean isScrollingEnabled() {
        return bScrollingEnabled;
    }

    @Override
    public void setOnScrollChangedListener(@SuppressWarnings("NullableProblems") @Nullable OnScrollChangedListener xoneOnScrollChangedListener) {
        this.xoneOnScrollChangedListener = xoneOnScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // On every scroll change the parent is asked not to intercept touch events, so an
        // enclosing scrolling parent does not take over the gesture once this view has moved.
        this.getParent().requestDisallowInterceptTouchEvent(true);

        if (this.xoneOnScrollChangedListener != null) {
            this.xoneOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, returning false leaves the event unconsumed and skips NestedScrollView's
        // touch handling, so dragging does not scroll this view.
        if (isScrollingEnabled()) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }
}
