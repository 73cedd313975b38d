/*
 * Lets a scrolling container take one listener that receives the container and its new and old
 * horizontal and vertical offsets.
 */
package com.pelvera.interfaces;

import android.view.ViewGroup;

public interface IScrollViewListener{
	void setOnScrollChangedListener(OnScrollChangedListener _listener);
	
	interface OnScrollChangedListener{
	   void onScrollChanged(ViewGroup scrollView, int l, int t, int oldl, int oldt);
	}

}
