/*
 * Builds a XoneLayout tree for a collection, with one container per group under the root. Each
 * property whose visibility overlaps the mask goes into its group directly or into a named frame,
 * and frames may nest inside other frames. Row and column counters give grid positions.
 * getRootLayout returns the tree from the last createStruc call.
 */
package com.pelvera.layout;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

public class XoneViewLayout
{
	private XoneLayout _rootDocument;

	public void createStruc(IXoneCollection coll, int nVisibility) throws Exception
	{
		// The root has no prop data; findLayout checks for that before reading a name.
		_rootDocument = new XoneLayout(null, true);
       	// The first placed property always gets row 2, because prevGroup is null and the row is
       	// incremented first; the column only ever grows.
       	int row = 0 + 1, col = 0 + 1;
       	XoneLayout lastProp = null;
       	String prevGroup = null;
       	String prevFrame = null;
		if (coll.getOwnerApp().isDebugMode())
		{
			Utils.DebugLog("XoneUI.log", "CreateLayout Structure");
		}
       	for(int i = 0; i < coll.getPropertyCount(); i++)
       	{
       		String strProp = coll.PropertyName(i);
           	// Integer.decode accepts decimal or 0x-prefixed hex; an unparsable visibility throws
           	// out of createStruc.
           	if ((Integer.decode(coll.PropVisibility(strProp)) & nVisibility)!=0)
       		{
       			String strGroup = coll.FieldPropertyValue(strProp, "group");
       			int groupSpan = Utils.getIntegerValue(strGroup, 1);
       			// A property with a null or empty group is not placed anywhere.
       			if(!TextUtils.isEmpty(strGroup))
       			{
       				XoneLayout linkgroup;
       				if(!_rootDocument.containsKey(strGroup))
       				{
       					linkgroup = new XoneLayout(new PropData(strGroup, strGroup, 0, 0), true);
       					_rootDocument.addLayout(strGroup, linkgroup);
       				}                    				
       				else
       					linkgroup = _rootDocument.get(strGroup);
       				
       				String frame = coll.FieldPropertyValue(strProp, "frame");
       				// Same row as the previous property: no newline, same group and same frame
       				boolean bNewLine = (!StringUtils.ParseBoolValue(coll.FieldPropertyValue(strProp, "newline"), true)) && 
       						strGroup.equals(prevGroup) && (TextUtils.isEmpty(frame) || frame.equals(prevFrame));
				   // Continuing the row marks the previous property horizontal and moves one
				   // column right; otherwise the row advances and the column is kept.
				   if(bNewLine)
				   {
					   if(lastProp!=null)
						   lastProp.setHorizontalLayout(true);
					   col++;
				   }
				   else
				   {
					   row++;
				   }
       				
       				prevGroup = strGroup;
       				prevFrame = frame;
       				String strTitle = coll.PropertyTitle(strProp);
       				PropData propData = new PropData(strProp, strTitle, 
       						row, col, groupSpan, 0);   
    				lastProp = new XoneLayout(propData, false);
    				    				
       				if (!TextUtils.isEmpty(frame))
       				{
       					addPropToFrame(linkgroup, coll, frame, lastProp);
       				}
       				else
       				{                 					
					   linkgroup.addLayout(strProp, lastProp);
       				}    
       			}
       		}
       	}
	}	

	/**
	 * Ignores null; XoneLayout.setHorizontalLayout writes the same prop data flag again.
	 */
	private static void setHorizontalLayout(XoneLayout layout)
	{
		if (layout==null)
		{
			return;
		}
		layout.getPropData().setHorizontalLayout(true);
		layout.setHorizontalLayout(true);
	}
	/**
	 * Finds by identity the sibling just before layout in the parent's map order. Returns null
	 * when layout is first, has no parent, or is not a map entry, such as a floating child.
	 */
	private static XoneLayout findPrevLayout(XoneLayout layout)
	{
		if (layout.getParent()==null)
		{
			return null;
		}
		XoneLayout prevLayout = null;
		for (XoneLayout itLayout : layout.getParent().values())
		{
			if (itLayout==layout)
			{
				return prevLayout;
			}
			prevLayout = itLayout;
		}
		return null;
		
	}
	/**
	 * A non-container returns null at once even if its name matches. Otherwise the node's own name
	 * is checked, then a direct key, then each child depth-first.
	 */
	public static XoneLayout findLayout(XoneLayout node, String propName) 
	{
		if (!node.isContainer())
		{
			return null;
		}
		if ((node.getPropData()!=null) && (node.getPropData().getPropName() != null))
		{
			if (node.getPropData().getPropName().equals(propName))
			{
				return node;
			}
		}
		
		
		if (node.containsKey(propName))
		{
			return node.get(propName);
		}
		
		for (XoneLayout itLayout : node.values())
		{
			XoneLayout property = findLayout(itLayout, propName);
			if (property!=null)
			{
				return property;
			}
		}

		return null;
		
	}
	
	/**
	 * Returns the first child in insertion order, or null for a null or empty node.
	 */
	public static XoneLayout getFirstChild(XoneLayout node)	{
		if (node == null) {
			return null;
		}
		for (XoneLayout itLayout : node.values())
		{
			return itLayout;
		}		
		return null;
	}
		
	
	/**
	 * Finds or creates the named frame within the group and adds lastProp to it. When the
	 * property's newline is false, the frame's previous child is marked horizontal.
	 */
	private void addPropToFrame(XoneLayout linkgroup, IXoneCollection coll, String strframe, XoneLayout lastProp) throws Exception
	{
		if(coll == null || linkgroup == null || lastProp == null)
			return;
		
		String strLinkframe = coll.NodePropertyValue("frame", strframe, "frame");			
   		boolean bFloating = StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", strframe, "floating"), false);
   		StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", strframe, "scroll"), false);    		
   		boolean bNewLine;
   		XoneLayout linkframe;
   		PropData propData;
    	
		String propName = lastProp.getPropData().getPropName();
		// Frame nodes read newline from the frame definition and fields from their field
		// attributes; both default to true.
		bNewLine = lastProp.isContainer()?StringUtils.ParseBoolValue(coll.NodePropertyValue("frame", propName, "newline"), true):
        		StringUtils.ParseBoolValue(coll.FieldPropertyValue(propName, "newline"), true);
		
		// Searched only inside this group, so equal frame names in different groups give separate
		// frames.
		linkframe = findLayout(linkgroup, strframe);

		if(linkframe == null)
		{
			propData = new PropData(strframe, strframe, 
				0, 0, lastProp.getPropData().getGroup(), 0);
			linkframe = new XoneLayout(propData, true);
			
			if(!TextUtils.isEmpty(strLinkframe))
			{
				// A frame naming a parent frame is placed by the same method. Example: frame B
				// with parent A makes B, then finds or creates A, adds B to A, and places A in
				// turn.
				addPropToFrame(linkgroup, coll, strLinkframe, linkframe);
			}
			else
			{
				if(linkgroup.getPropData().getPropName().equals("##MAINFRAME##"))
				{
					// findLayout returns the group itself here because its own name matches, so
					// the frame becomes a normal child of the group whatever its floating flag.
					addPropToFrame(linkgroup, coll, "##MAINFRAME##", linkframe);
				}
				else
				{
					if(bFloating)
						linkgroup.addFloatLayout(strframe, linkframe);
					else 
						linkgroup.addLayout(strframe, linkframe);
				}
			}		
		}
		// A name already in the frame keeps its first node; the new one is dropped and its newline
		// setting not applied.
		if(!linkframe.containsKey(propName))
		{
			linkframe.addLayout(lastProp.getPropData().getPropName(), lastProp);
			if(!bNewLine)
				setHorizontalLayout(findPrevLayout(lastProp));
		}
	}

    public XoneLayout getRootLayout()
	{
    	return _rootDocument;
	}
    
	
}
