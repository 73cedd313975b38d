/*
 * A cached list item that can hold child items and takes its initial expand state from a numeric
 * field of its data object. The child list is returned directly, so callers add to and iterate it
 * in place.
 */
package com.pelvera.list;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExpandableListItemCachedV3 extends ListItemCachedV3 implements IExpandableListItem
{
	/**
	 * Copy-on-write lets the list be iterated while other code adds children.
	 */
	private final CopyOnWriteArrayList<IListItem> lstChilds;

	private final Status status;

	public ExpandableListItemCachedV3(Hashtable<String, XoneCSSBaseObject> lstProps,
									   Hashtable<String, XoneCSSBaseObject> lstFrameProps,
									   IXoneObject xoneObject, XoneDataLayout layoutData, String showAllChildsProp) throws Exception
	{
		super(lstProps, lstFrameProps, xoneObject, layoutData);

		lstChilds = new CopyOnWriteArrayList<>();

		// With no field name given, the item has no preset state.
		if (TextUtils.isEmpty(showAllChildsProp))
			status = Status.UNSPECIFIED;
		else
		{
			long lShowAllChilds = xoneObject.GetLong(showAllChildsProp);
			// A field value of 0 maps to COLLAPSED, 1 to EXPANDED, and any other value, such as 2,
			// to UNSPECIFIED.
			if (lShowAllChilds == 0)
				status = Status.COLLAPSED;
			else if (lShowAllChilds == 1)
				status = Status.EXPANDED;
			else
				status = Status.UNSPECIFIED;
		}
	}

	@Override
	public CopyOnWriteArrayList<IListItem> getChilds()
	{
		return lstChilds;
	}

	@NonNull
	@Override
	public Status getStatus()
	{
		return status;
	}
}
