/*
 * A ViewPager that cannot be paged by touch unless setGroupSwipe(true) is called. With swiping on,
 * a gesture detector also watches the intercepted events and maps horizontal or vertical flings to
 * four swipe hooks that subclasses can override. A static helper removes listed group names from a
 * group list.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class EditGroupViewPager extends ViewPager
{
	private final GestureDetectorCompat gestureDetector;
    /**
     * Off by default, so every touch passes to children until setGroupSwipe enables paging.
     */
    private boolean bGroupSwipe = false;

	public EditGroupViewPager(Context context)
	{
		super(context);
		// Off the UI thread the detector is given a main-looper Handler, since GestureDetector
		// needs a Looper for its messages.
		if (Utils.isUiThread())
		{
			gestureDetector = new GestureDetectorCompat(context, new GestureListener());
		}
		else
		{
			Handler handler = new Handler(Looper.getMainLooper());
			gestureDetector = new GestureDetectorCompat(context, new GestureListener(), handler);
		}
	}

	public EditGroupViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (Utils.isUiThread())
		{
			gestureDetector = new GestureDetectorCompat(context, new GestureListener());
		}
		else
		{
			gestureDetector = new GestureDetectorCompat(context, new GestureListener(), new Handler(Looper.getMainLooper()));
		}
	}


    /**
     * With both lists null or empty, the input list itself is returned. Otherwise the result is a
     * copy of oCurrentGroups, so the list passed in is left as it is.
     */
    public static List<String> getNormalGroups(ArrayList<String> oIncludeGroups, ArrayList<String> oExcludeGroups, List<String> oCurrentGroups)
	{
		List<String> oNewCollection;

        // Example: current [a, b, c] with include [a] and exclude [c] gives [b]; entries from both
        // lists are removed.
        if (!((oIncludeGroups!=null && oIncludeGroups.size()>0) || (oExcludeGroups!=null && oExcludeGroups.size()>0)))
			return oCurrentGroups;

		oNewCollection = new ArrayList<String>(oCurrentGroups);

        // Remove the include groups
        if (oIncludeGroups!=null)
            oNewCollection.removeAll(oIncludeGroups);


        // Remove the exclude groups
        if (oExcludeGroups!=null)
			oNewCollection.removeAll(oExcludeGroups);

		return oNewCollection;
	}

	// Empty swipe hooks for child classes to override
	public void onSwipeRight()
	{

	}

	public void onSwipeLeft()
	{

	}

	public void onSwipeBottom()
	{

	}

	public void onSwipeTop()
	{

	}
	// --------------------------------------------

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

        // With swiping off no touch is consumed, so the pages cannot be dragged.
        return this.bGroupSwipe && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
        if (this.bGroupSwipe)
        {
            // On a detected fling the event is intercepted, and super still sees it so the
            // ViewPager's own drag tracking stays current.
            if (gestureDetector.onTouchEvent(ev))
            {
                super.onInterceptTouchEvent(ev);
                return true;
            }
            return super.onInterceptTouchEvent(ev);
        }

        // With swiping off, nothing is intercepted and children receive every event.
        return false;
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener
	{


		/**
		 * Distance is in pixels and velocity in pixels per second, as MotionEvent and
		 * GestureDetector report them.
		 */
		private static final int SWIPE_THRESHOLD = 100;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e)
		{
			// With false here, the detector reports a handled event mainly when onFling returns
			// true.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean result = false;

			try
			{
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The axis with the larger movement decides; for example diffX 150, diffY 40 and
				// velocityX 300 call onSwipeRight.
				if (Math.abs(diffX) > Math.abs(diffY))
				{
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffX > 0)
						{
							EditGroupViewPager.this.onSwipeRight();
						}
						else
						{
							EditGroupViewPager.this.onSwipeLeft();
						}
					}
				}
				else
				{
					if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)
					{
						if (diffY > 0)
						{
							EditGroupViewPager.this.onSwipeBottom();
						}
						else
						{
							EditGroupViewPager.this.onSwipeTop();
						}
					}
				}
				// Any fling that gets here returns true, even below the thresholds, so
				// onInterceptTouchEvent intercepts it. The catch covers exceptions while reading
				// the events, such as a null first event.
				result = true;
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
			return result;
		}
	}

    public void setGroupSwipe(boolean bSwipe)
    {
        bGroupSwipe = bSwipe;
    }
}
