/*
 * A HorizontalScrollView that, on each scroll change, asks its parent to stop intercepting touch
 * events, then passes the new and old offsets to the one registered listener, if any.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;

import com.pelvera.interfaces.IScrollViewListener;

public class XOneHorizontalScrollView extends HorizontalScrollView implements
		IScrollViewListener {
	
	private OnScrollChangedListener mOnScrollChangedListener;

	@Override
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.mOnScrollChangedListener = listener;
	}

	public XOneHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		ViewParent vParent = getParent();
		if (vParent != null) {
			// This keeps an enclosing scrolling parent from taking over the gesture while this
			// view scrolls.
			vParent.requestDisallowInterceptTouchEvent(true);
		}
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
