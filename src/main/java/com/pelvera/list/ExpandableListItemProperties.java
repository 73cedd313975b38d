/*
 * An expandable list item built from a PropData list. It holds a mutable child list that callers
 * fill in place.
 */
package com.pelvera.list;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExpandableListItemProperties extends ListItemProperties implements IExpandableListItem
{
	private final CopyOnWriteArrayList<IListItem> lstChilds;

	public ExpandableListItemProperties(IXoneObject xoneObject, List<PropData> lsProps, int iResourceLayout) throws Exception
	{
		super(-2, xoneObject, lsProps, iResourceLayout, true);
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
		// The item never presets an expand state; it always reports UNSPECIFIED.
		return Status.UNSPECIFIED;
	}
}
