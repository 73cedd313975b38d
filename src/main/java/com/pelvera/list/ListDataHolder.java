/*
 * Builds the CSS style objects a list row needs, keyed by property name, plus frame style objects
 * stored in a separate table. One constructor takes a flat PropData list and adds each property's
 * frame together with that frame's ancestor chain. The other walks a XoneDataLayout tree, turning
 * containers into frames and recursing into them. Both constructors also look up the colorview
 * prop node.
 */
package com.pelvera.list;

import android.text.TextUtils;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSDateBox;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import java.util.Hashtable;
import java.util.List;

public class ListDataHolder
{
	/**
	 * Keyed by property name; adding the same name again replaces the earlier style.
	 */
	private Hashtable<String, XoneCSSBaseObject> _list = new Hashtable<>();
	private Hashtable<String, XoneCSSBaseObject> _listFrameCSS = new Hashtable<>();
	private IXmlNode _ndColorView;

	public ListDataHolder(IXoneCollection oCollection, List<PropData> arProps, int iResourceLayout, boolean bFixedFont) throws Exception
	{
		populatePropData(oCollection, arProps, iResourceLayout, bFixedFont);
		_ndColorView = oCollection.getProperties().SelectSingleNode("prop", "colorview", "true");
	}

	public ListDataHolder(IXoneCollection oCollection, XoneDataLayout xoneLayoutData, int iResourceLayout, boolean bFixedFont) throws Exception
	{
		populatePropData(oCollection, xoneLayoutData, iResourceLayout, bFixedFont);
		_ndColorView = oCollection.getProperties().SelectSingleNode("prop", "colorview", "true");
	}

	private void populatePropData(IXoneCollection oCollection, List<PropData> arProps, int iResourceLayout, boolean bFixedFont) throws Exception
	{
		for (PropData oPD : arProps)
		{
			String sPropName = oPD.getPropName();
			String sFrameName = oCollection.FieldPropertyValue(sPropName, "frame");
			// The type chooses the style: "IMG" or "PH" gives an image, a type starting with "D" a
			// date box, and anything else a text box. A null type throws, because isImageItem
			// calls equals on it.
			String sFieldProp = oCollection.FieldPropertyValue(sPropName, "type");

			if (isImageItem(sFieldProp))
				addItem(sPropName, new XoneCSSImage(oCollection, sPropName, iResourceLayout));
			else if (sFieldProp.startsWith("D"))
				addItem(sPropName, new XoneCSSDateBox(oCollection, sPropName, iResourceLayout, bFixedFont));
			else
				addItem(sPropName, new XoneCSSTextBox(oCollection, sPropName, iResourceLayout, bFixedFont));

			// Frames are added only for properties that name one. populateFrameData then also adds
			// the frame's parent frames.
			if (!TextUtils.isEmpty(sFrameName))
				populateFrameData(oCollection, sFrameName, iResourceLayout);
		}
	}

	private void populatePropData(IXoneCollection oCollection, XoneDataLayout xoneLayoutData, int iResourceLayout, boolean bFixedFont) throws Exception
	{
		for (XoneDataLayout xoneLayoutDataCurrent : xoneLayoutData.values())
		{
			String sPropName = xoneLayoutDataCurrent.getPropData().getPropName();
			String sFieldProp = oCollection.FieldPropertyValue(sPropName, "type");

			// A container gets a frame entry and its children are processed recursively. The
			// container name itself gets no entry in _list.
			if (xoneLayoutDataCurrent.isContainer())
			{
				addFrameItem(oCollection, sPropName, iResourceLayout);
				populatePropData(oCollection, xoneLayoutDataCurrent, iResourceLayout, bFixedFont);
			}
			else
			{
				if (isImageItem(sFieldProp))
					addItem(sPropName, new XoneCSSImage(oCollection, sPropName, iResourceLayout));
				else if (sFieldProp.startsWith("D"))
					addItem(sPropName, new XoneCSSDateBox(oCollection, sPropName, iResourceLayout, bFixedFont));
				else
					addItem(sPropName, new XoneCSSTextBox(oCollection, sPropName, iResourceLayout, bFixedFont));
			}
		}
	}

	/**
	 * Returns the style previously stored under the name, or null if there was none or oCSS was
	 * null. A null style is ignored.
	 */
	public XoneCSSBaseObject addItem(String sPropName, XoneCSSBaseObject oCSS)
	{
		XoneCSSBaseObject oRtn = null;

		if (oCSS != null)
		{
			if (_list == null)
				_list = new Hashtable<>();

			oRtn = _list.put(sPropName, oCSS);
		}

		return oRtn;
	}

	private static boolean isImageItem(String sFieldProp) throws Exception
	{
		return (sFieldProp.equals("IMG") || sFieldProp.equals("PH"));
	}

	private void populateFrameData(IXoneCollection oCol, String sFrameName, int iForegroundLayoutId) throws Exception
	{
		addFrameItem(oCol, sFrameName, iForegroundLayoutId);

		// Follows each frame's own "frame" attribute upward, adding every ancestor, and stops at a
		// frame with no parent.
		String sParentFrame = oCol.NodePropertyValue("frame", sFrameName, "frame");
		if (!TextUtils.isEmpty(sParentFrame))
			populateFrameData(oCol, sParentFrame, iForegroundLayoutId);
	}

	public void addFrameItem(IXoneCollection oCol, String sFrameName, int iForegroundLayoutId) throws Exception
	{
		// Frames are stored under a prefixed key, so frame "main" becomes "##FRAME##main". Readers
		// of getListFrameCSS must use the same prefix.
		String sKey = "##FRAME##" + sFrameName;

		if (_listFrameCSS == null)
			_listFrameCSS = new Hashtable<>();

		// The first style built for a frame is kept, and later calls for the same frame do not
		// rebuild it.
		if (_listFrameCSS.containsKey(sKey))
			_listFrameCSS.get(sKey);
		else
			_listFrameCSS.put(sKey, new XoneCSSFrame(oCol, sFrameName, iForegroundLayoutId));
	}

	/**
	 * Returns the live table rather than a copy.
	 */
	public Hashtable<String, XoneCSSBaseObject> getListPropCSS()
	{
		return this._list;
	}

	public Hashtable<String, XoneCSSBaseObject> getListFrameCSS()
	{
		return this._listFrameCSS;
	}
}
