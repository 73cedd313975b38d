/*
 * A layout tree node built by XoneViewLayout, holding a fixed PropData and container flag, ordered
 * named children, a separate map of floating children and a parent link. Both add methods keep the
 * first node stored under a name and set the parent only on the node actually added.
 */
package com.pelvera.layout;

import com.pelvera.properties.PropData;

import java.util.LinkedHashMap;

public class XoneLayout extends
		LinkedHashMap<String, XoneLayout> {
	private static final long serialVersionUID = -1034682234194149073L;
	private final PropData propData;
	private final boolean bIsContainer;
	/**
	 * Floating children are not map entries, so containsKey, get and values ignore them.
	 */
	private final LinkedHashMap<String, XoneLayout> mapFloatLayouts;
	private XoneLayout parentLayout;
	
	public XoneLayout(PropData propData, boolean isContainer)
	{
		super();
		this.mapFloatLayouts = new LinkedHashMap<String, XoneLayout>();
		this.propData = propData;
		this.bIsContainer = isContainer;
		parentLayout = null;
	}
	
	public void addLayout(String propName, XoneLayout layout)
	{
		if (!this.containsKey(propName))
		{
			this.put(propName, layout);
			layout.setParent(this);
		}
	}
	
	public void addFloatLayout(String propName, XoneLayout layout)
	{
		if (!this.mapFloatLayouts.containsKey(propName))
		{
			this.mapFloatLayouts.put(propName, layout);
			layout.setParent(this);
		}
	}

	public PropData getPropData() {
		return propData;
	}
	
	public boolean isContainer() {
		return bIsContainer;
	}
	
	/**
	 * The horizontal flag lives only on the prop data; this node keeps no copy.
	 */
	public void setHorizontalLayout(boolean horizontal)
	{
		propData.setHorizontalLayout(horizontal);
	}
	
	public void setParent(XoneLayout parent) {
		this.parentLayout = parent;		
	}
	
	public XoneLayout getParent() {
		return parentLayout;
	}

	
}
