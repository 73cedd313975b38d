/*
 * An expandable variant of the cached list item that takes its styles from prebuilt CSS tables.
 * Its child list is returned directly for in-place use, and unlike ExpandableListItemCachedV3 it
 * never reads an expand state from the data object.
 */
package com.pelvera.list;

import androidx.annotation.NonNull;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExpandableListItemPropertiesV3 extends ListItemCachedV3 implements IExpandableListItem
{
	private final CopyOnWriteArrayList<IListItem> lstChilds;

	public ExpandableListItemPropertiesV3(Hashtable<String, XoneCSSBaseObject> lstProps,
			  Hashtable<String, XoneCSSBaseObject> lstFrameProps,
			  IXoneObject xoneObject, XoneDataLayout layoutData) throws Exception
	{
		super(lstProps, lstFrameProps, xoneObject, layoutData);
		lstChilds = new CopyOnWriteArrayList<>();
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
		// Always UNSPECIFIED, because no constructor argument selects a state.
		return IExpandableListItem.Status.UNSPECIFIED;
	}
}
