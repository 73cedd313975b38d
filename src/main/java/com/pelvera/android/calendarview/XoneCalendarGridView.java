/*
 * GridView that, after every measure pass, hands the height spec size to its adapter as the cells'
 * maximum height; the cast requires a XoneCalendarGridAdapter.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.widget.GridView;

public class XoneCalendarGridView extends GridView {

	public XoneCalendarGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (this.getAdapter() != null) {
			((XoneCalendarGridAdapter)this.getAdapter()).setMaxHeight(MeasureSpec.getSize(heightMeasureSpec));
		}
	}
	
}
