package com.pelvera.android.framework.views.gridpageview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that pages horizontally (the default) or vertically. In vertical mode the pages keep
 * their places on the pager's horizontal track: a transformer moves each one below the other, and
 * touch coordinates are swapped so that an up or down drag scrolls the track.
 */
public class PageContainer extends ViewPager
{
    private int nOrientation = LinearLayout.HORIZONTAL;
    private boolean bScrolling;

    public PageContainer(Context context)
    {
        super(context);
    }

    public PageContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * LinearLayout.VERTICAL pages up and down; any other value pages sideways.
     */
    public void setOrientation(int nOrientation)
    {
        this.nOrientation = nOrientation;
        if (nOrientation == LinearLayout.VERTICAL)
        {
            // The false argument keeps the normal drawing order of the pages.
            setPageTransformer(false, new VerticalPageTransformer());
            // The edge glow would show on the left and right sides, not on the paging ones.
            setOverScrollMode(OVER_SCROLL_NEVER);
        }
        else
        {
            setPageTransformer(false, null);
            // Pages already placed by the vertical transformer go back to the track.
            for (int i = 0; i < getChildCount(); i++)
            {
                getChildAt(i).setTranslationX(0);
                getChildAt(i).setTranslationY(0);
            }
        }
    }

    /**
     * Scales each axis to the other, so a drag of half the height reads as half the width. The
     * same call swaps them back.
     */
    private MotionEvent swapXY(MotionEvent ev)
    {
        float fWidth = getWidth();
        float fHeight = getHeight();
        // In a 400x800 view, (100, 400) becomes (200, 200). Swapping again gives (100, 400) back.
        ev.setLocation((ev.getY() / fHeight) * fWidth, (ev.getX() / fWidth) * fHeight);
        return ev;
    }

    /**
     * A subclass that is its own page listener calls back here from the listener; that call
     * returns, so the scroll is handled once.
     */
    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels)
    {
        if (bScrolling)
            return;
        // The flag is cleared in finally, so an exception does not leave later scroll calls
        // skipped.
        bScrolling = true;
        try
        {
            super.onPageScrolled(position, offset, offsetPixels);
        }
        finally
        {
            bScrolling = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (nOrientation != LinearLayout.VERTICAL)
            return super.onInterceptTouchEvent(ev);

        // setLocation changes the event itself, which is why it has to be swapped back below.
        boolean bIntercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Children that keep the event get it with its own coordinates.
        swapXY(ev);
        return bIntercepted;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (nOrientation != LinearLayout.VERTICAL)
            return super.onTouchEvent(ev);

        // Not swapped back: the pager is the last to handle this event.
        return super.onTouchEvent(swapXY(ev));
    }

    private static class VerticalPageTransformer implements PageTransformer
    {
        @Override
        public void transformPage(@NonNull View page, float position)
        {
            // Cancels the page's offset on the track and puts it that many heights down instead.
            page.setTranslationX(page.getWidth() * -position);
            // At position 1 the page sits one width to the right on the track. It is moved one
            // width left and one height down, so it lands directly below.
            page.setTranslationY(page.getHeight() * position);
        }
    }
}
