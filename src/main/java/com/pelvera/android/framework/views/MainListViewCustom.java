/*
 * A ListView that remembers the last header view added and blocks touch handling inside that
 * header's bounds. It also recovers from the framework's IllegalStateException about an adapter
 * change the list was not told of, by notifying the adapter instead of crashing.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class MainListViewCustom extends ListView
{
    /**
     * Only the most recent header is tracked; adding a second replaces the first for touch checks.
     */
    private View vHeader;

    public MainListViewCustom(Context context) {
        super(context);
    }

    public MainListViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainListViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainListViewCustom(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    private boolean isTouchInHeader(MotionEvent ev)
    {
        if (vHeader == null) {
            return false;
        }

        // Uses the header's current bounds inside the list, so the checked area moves as the
        // header scrolls.
        Rect rHeader = new Rect(
                vHeader.getLeft(),
                vHeader.getTop(),
                vHeader.getRight(),
                vHeader.getBottom());

        // Coordinates are truncated to ints, so x = 10.9 is tested as 10.
        return rHeader.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        super.addHeaderView(v, data, isSelectable);
        vHeader = v;
    }

    @Override
    public void addHeaderView(View v) {
        super.addHeaderView(v);
        vHeader = v;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Consuming the event here means the list neither scrolls nor selects from a touch inside
        // the header.
        if (isTouchInHeader(ev)) {
            return true;
        }

        try {
            return super.onTouchEvent(ev);
        } catch (IllegalStateException ex)
        {
            String sMessage = ex.getMessage();

            if (TextUtils.isEmpty(sMessage)) {
                throw ex;
            }

            // Any other IllegalStateException, or one without a message, is rethrown unchanged.
            if (!sMessage.contains("The content of the adapter has changed but ListView did not receive a notification")) {
                throw ex;
            }

            // Notifying makes the list resync its item count with the adapter. The triggering
            // event is then reported as consumed.
            if (getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }

            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (isTouchInHeader(ev))
        {
            // Not intercepting lets the header's own children receive the gesture.
            return false;
        }

        return  super.onInterceptTouchEvent(ev);
    }
}
