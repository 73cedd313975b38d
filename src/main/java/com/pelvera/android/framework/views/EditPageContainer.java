package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelvera.android.framework.views.gridpageview.PageContainer;

/**
 * Page container of an edit group. The user can swipe between its pages only while group swipe
 * is on (the collection's "page-swipe"); otherwise every touch goes to the page content and pages
 * change from code alone.
 */
public class EditPageContainer extends PageContainer
{
    /**
     * Off by default, so pages do not swipe until setGroupSwipe(true) is called.
     */
    private boolean bGroupSwipe = false;

    public EditPageContainer(Context context)
    {
        super(context);
    }

    public EditPageContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When off, the pager never sees the gesture and cannot start a page drag.
        return this.bGroupSwipe && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Returning false when off hands the touch back to the parents.
        return this.bGroupSwipe && super.onTouchEvent(ev);
    }

    public void setGroupSwipe(boolean bSwipe)
    {
        bGroupSwipe = bSwipe;
    }
}
