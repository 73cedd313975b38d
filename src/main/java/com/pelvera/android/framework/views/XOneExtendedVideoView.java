/*
 * A VideoView whose measured size depends on a flag set through init. With the flag false, which
 * is the default, it takes the full size offered by the parent's measure specs; with it true,
 * VideoView's own measuring is used.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.VideoView;

import androidx.annotation.RequiresApi;

public class XOneExtendedVideoView extends VideoView
{
	private boolean bKeepAspectRatio = false;
	
	public XOneExtendedVideoView(Context context) {
		super(context);
	}
	
	public XOneExtendedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public XOneExtendedVideoView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public XOneExtendedVideoView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * The flag is read on each measure pass, so a change applies from the next layout.
	 */
	public void init(boolean bKeepAspectRatio)
	{
		this.bKeepAspectRatio = bKeepAspectRatio;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		// getDefaultSize(0, spec) returns the spec size for EXACTLY and AT_MOST, and 0 for
		// UNSPECIFIED.
		if (!bKeepAspectRatio)
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
