/*
 * Redraws a view in one call from its context, app, editing container, data object, property data,
 * state flags, style and geometry.
 */
package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.properties.PropData;

public interface IRefreshable {
	/**
	 * Flags and dimensions are boxed Boolean and Integer, so callers can pass null for any of
	 * them.
	 */
	void refreshView(Context _context, IXoneAndroidApp app, IEditBaseContent _edit, IXoneObject data, PropData _mPropData, 
			Boolean enabled, Boolean visible, Boolean _bSelected, Boolean bIsHorizontalScrollable, IXoneCSSBaseObject _styles, Integer right, Integer bottom, Integer _left, Integer top, Integer width, Integer height, Integer _zOrder);

}
