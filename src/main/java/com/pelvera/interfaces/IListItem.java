/*
 * Gives list views what they need to draw one entry: sizing, colours and borders that change when
 * it is selected, a settable selection flag, its data object, evaluated attributes and style
 * lookups by name.
 */
package com.pelvera.interfaces;

import android.content.Context;

import java.util.Hashtable;

public interface IListItem {
	
	int getCellHeight();
	/**
	 * This overload computes the height from a context, the available width and height and the
	 * entry's index.
	 */
	int getCellHeight(Context _context, int _width, int _height, int _index);
	/**
	 * Group height and width come back as strings, unlike the int cell heights.
	 */
	String getGroupHeight();
	String getGroupWidth();
	String getCollName();
	String getsID();
	String getColorView();
	IXoneObject getRealDataObject();
	Hashtable<String, Object> getEvaluatedAttrs();
	void setColorView(String string);
	int getBorderWidth();
	int getBorderColor();
	boolean isSelected();
	void setIsSelected(boolean b);
	int getIndex();
	boolean isHidden();

	Object getLayout();

	IXoneCSSBaseObject getItem(String string);

	IXoneCSSBaseObject getFrameItem(String string);

	int getSelectedBorderWidth();

	int getSelectedBorderColor();

}
