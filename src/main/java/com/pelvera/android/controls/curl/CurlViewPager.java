package com.pelvera.android.controls.curl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose pages turn like the pages of a book: the pages lie stacked at the pager's left
 * edge, and the page being left swings about that edge, uncovering the next one beneath it.
 */
public class CurlViewPager extends ViewPager {

	public CurlViewPager(Context context) {
		super(context);
		// Reverse order draws the page being left above the one it uncovers.
		setPageTransformer(true, new PageTurnTransformer());
	}

	public CurlViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reverse drawing order here too, so the leaving page is drawn above the one it uncovers.
		setPageTransformer(true, new PageTurnTransformer());
	}

	/**
	 * Sets the adapter and shows page nItem at once, with no scroll to it.
	 */
	public void setAdapter(PagerAdapter adapter, int nItem) {
		setAdapter(adapter);
		// Set after the adapter, since the pager needs the adapter to have the page.
		setCurrentItem(nItem, false);
	}

	private static class PageTurnTransformer implements PageTransformer {

		/**
		 * Position 0 is the page shown, -1 the one to its left and 1 the one to its right.
		 */
		@Override
		public void transformPage(@NonNull View page, float position) {
			// Cancels the page's offset on the pager's track, so every page stays in place.
			page.setTranslationX(page.getWidth() * -position);
			// With the pivot on the left edge, the page swings about that edge like a book spine.
			page.setPivotX(0);
			page.setPivotY(page.getHeight() / 2f);

			// Fully gone, the rotation is reset so the page is ready if it comes back.
			if (position <= -1) {
				// Turned over: out of sight.
				page.setRotationY(0);
				page.setAlpha(0);
			} else if (position < 0) {
				// A page half way out (-0.5) is turned 45 degrees; at -1 it would be seen edge on.
				page.setRotationY(90 * position);
				// Kept visible while it turns; a view can still be at alpha 0 from an earlier
				// pass.
				page.setAlpha(1);
			} else {
				// The shown page and the pages to its right lie flat, beneath the one turning
				// away.
				page.setRotationY(0);
				page.setAlpha(1);
			}
		}
	}
}
