/*
 * Builds the CSS style objects for a list row from a XoneDataLayout tree. Leaves become property
 * styles keyed by name, and containers become frame styles keyed by the bare frame name before
 * their children are visited recursively. Types starting with "B" get a button style. The
 * colorview prop node is looked up once and exposed through getColorViewProp.
 */
package com.pelvera.list;

import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSButtonV3;
import com.pelvera.android.CSS.XoneCSSDateBox;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;

public class ListDataHolderV3
{
	private Hashtable<String, XoneCSSBaseObject> lstCssObject;

	private Hashtable<String, XoneCSSBaseObject> lstFrameCssObject;

	private IXmlNode xmlNodeColorView;

	public ListDataHolderV3(IXoneCollection oCollection, XoneDataLayout xoneLayoutData, int iResourceLayout, boolean bFixedFont) throws Exception
	{
		lstCssObject = new Hashtable<>();
		lstFrameCssObject = new Hashtable<>();

		populatePropData(oCollection, xoneLayoutData, iResourceLayout, bFixedFont);
		xmlNodeColorView = oCollection.getProperties().SelectSingleNode("prop", "colorview", "true");
	}

	private void populatePropData(IXoneCollection oCollection, XoneDataLayout xoneLayoutData, int iResourceLayout, boolean bFixedFont) throws Exception
	{
		// Recursion mirrors the layout tree. A container's name goes only into the frame table,
		// never into the property table.
		for (XoneDataLayout xoneLayoutDataCurrent : xoneLayoutData.values())
		{
			String sPropName = xoneLayoutDataCurrent.getPropData().getPropName();
			String sFieldProp = oCollection.FieldPropertyValue(sPropName, "type");

			if (xoneLayoutDataCurrent.isContainer())
			{
				addFrameItem(oCollection, sPropName, iResourceLayout);
				populatePropData(oCollection, xoneLayoutDataCurrent, iResourceLayout, bFixedFont);
			}
			else
			{
				// Checks run in order: an exact "IMG" or "PH" first, then a leading "D", then a
				// leading "B". Any other type, or one like "X", gets a text box, and a null type
				// throws.
				if (isImageItem(sFieldProp))
					addItem(sPropName, new XoneCSSImage(oCollection, sPropName, iResourceLayout));
				else if (sFieldProp.startsWith("D"))
					addItem(sPropName, new XoneCSSDateBox(oCollection, sPropName, iResourceLayout, bFixedFont));
				else if (sFieldProp.startsWith("B"))
					addItem(sPropName, new XoneCSSButtonV3(oCollection, sPropName, iResourceLayout));
				else
					addItem(sPropName, new XoneCSSTextBox(oCollection, sPropName, iResourceLayout, bFixedFont));
			}
		}
	}

	/**
	 * Returns the style previously stored under the name, or null. A null oCSS leaves the table
	 * unchanged.
	 */
	public XoneCSSBaseObject addItem(String sPropName, XoneCSSBaseObject oCSS)
	{
		XoneCSSBaseObject oRtn = null;

		if (oCSS != null)
		{
			if (lstCssObject == null)
				lstCssObject = new Hashtable<>();

			oRtn = lstCssObject.put(sPropName, oCSS);
		}

		return oRtn;
	}

	private static boolean isImageItem(String sFieldProp)
	{
		return (sFieldProp.equals("IMG") || sFieldProp.equals("PH"));
	}

	public void addFrameItem(IXoneCollection oCol, String sFrameName, int iForegroundLayoutId) throws Exception
	{
		if (lstFrameCssObject == null)
			lstFrameCssObject = new Hashtable<>();

		// Frames are keyed by their plain name, with no prefix, and the first style built for a
		// name is kept.
		if (lstFrameCssObject.containsKey(sFrameName))
			lstFrameCssObject.get(sFrameName);
		else
			lstFrameCssObject.put(sFrameName, new XoneCSSFrame(oCol, sFrameName, iForegroundLayoutId));
	}

	/**
	 * Holds whatever SelectSingleNode returned in the constructor for a prop with
	 * colorview="true".
	 */
	public IXmlNode getColorViewProp()
	{
		return xmlNodeColorView;
	}

	/**
	 * The live table is returned, so changes made by callers are visible to this holder.
	 */
	public Hashtable<String, XoneCSSBaseObject> getListPropCSS()
	{
		return this.lstCssObject;
	}

	public Hashtable<String, XoneCSSBaseObject> getListFrameCSS()
	{
		return this.lstFrameCssObject;
	}
}
