/*
 * Builds a tree of named layout nodes, where each node holds a XonePropData, layout flags, a
 * parent link, a separate map of floating children and the insertion order of its keys. setHost
 * binds a data object to the whole tree. On each node it finds the disable-edit and
 * disable-visible evaluations in the object's formula map and evaluates them, and isDisabled and
 * isHidden later read those results. clone(nVisibility) builds a copy that keeps only children
 * whose visibility bits overlap the mask. The copy shares, not duplicates, each node's prop data
 * object, so flag changes made on a clone's prop data are seen by the source node too.
 */
package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class XoneDataLayout extends
		LinkedHashMap<String, XoneDataLayout>{
	private static final long serialVersionUID = -6996643856731241674L;
	private XonePropData propData;
	/**
	 * Set by setHost; while null, isDisabled returns false.
	 */
	public XoneEvalData evalDisableEdit;
	public XoneEvalData evalDisableVisible;
	private boolean bContainer;
	private boolean bHorizontalLayout;
	private boolean bFloating;
	private boolean bScrollable;
	private IXoneObject dataObject;
	private boolean bGroup;
	/**
	 * Floating children are not map entries, so keySet, get and findFieldLayout do not see them;
	 * setHost and clone walk this map separately.
	 */
	private LinkedHashMap<String, XoneDataLayout> mapFloatingDataLayouts;
	private XoneDataLayout parentDataLayout;
	/**
	 * Keys in first-put order; clone walks this list, not the map, so a key stored only through
	 * set is skipped when cloning.
	 */
	private ArrayList<String> lstOrderedKeys;
	/**
	 * Handed out by getCachedChildLayout and emptied by clearCache; nothing in this class adds to
	 * it.
	 */
	private HashMap<String, XoneDataLayout> mapCachedChildDataLayouts;
	public boolean bPaginated;

	/**
	 * The wrapping XonePropData takes only the name and title from the given PropData.
	 */
	public XoneDataLayout(PropData propData)
	{
		this(new XonePropData(propData));
	}
	
	public XoneDataLayout(XonePropData propData) {
		this(propData, false, false, false); 
	}

	public XoneDataLayout(XonePropData propData, boolean bContainer,
			boolean bFloating, boolean bScrollable) {
		this(propData, bContainer, bFloating, bScrollable, false, false);
	}
	
	/**
	 * Horizontal layout always starts false and the parent null; a parent is only set by addLayout
	 * or addFloatingLayout on another node.
	 */
	public XoneDataLayout(XonePropData propData, boolean bContainer,
			boolean bFloating, boolean bScrollable, boolean bGroup, boolean bPaginated) {
		super();
		setPropData(propData);
		mapFloatingDataLayouts = new LinkedHashMap<String, XoneDataLayout>();
		this.bContainer = bContainer;
		this.bHorizontalLayout = false;
		this.bFloating = bFloating;
		this.bScrollable = bScrollable;
		this.parentDataLayout = null;
		lstOrderedKeys = new ArrayList<String>();
		mapCachedChildDataLayouts = new HashMap<String, XoneDataLayout>();
		this.bGroup = bGroup;
		this.bPaginated = bPaginated;
	}
	public void setPropData(XonePropData propData)
	{
		this.propData = propData;
	}
	public XoneDataLayout get(String key)
	{
		return super.get(key);
	}
	/**
	 * Goes to LinkedHashMap.put directly, bypassing the overriding put, so the key is not added to
	 * lstOrderedKeys.
	 */
	public void set(String key, XoneDataLayout layout)
	{
		super.put(key, layout);
	}
	
	/**
	 * Does nothing when there is no prop data, and getVisibility then reports 0.
	 */
	public void setVisibility(int visibility)
	{
		if (propData!=null)
		{
			propData.setVisibility(visibility);
		}
	}
	
	public void setHorizontalLayout(boolean horizontal)
	{
		this.bHorizontalLayout = horizontal;
		this.propData.setHorizontalLayout(horizontal);
	}
	
	public void setContainer(boolean isContainer) {
		this.bContainer = isContainer;
	}
	private void setGroup(boolean isGroup)
	{
		this.bGroup = isGroup;
	}

	public void setParent(XoneDataLayout parent) {
		this.parentDataLayout = parent;		
	}
	
	/**
	 * Each formula gets up to three attempts. An attempt that finds no evaluation for the trimmed
	 * source text retries at once. An attempt that throws anything other than InterruptedException
	 * waits for the owner collection's view layout before the next try. The host, even null, is
	 * then pushed down to every child and floating child.
	 */
	public void setHost(IXoneObject obj) throws InterruptedException
	{
		this.dataObject = obj;
		if (obj!=null && propData!=null)
		{
			if (propData.getDisableEdit()!=null)
			{
				for (int i=0;i<3;i++)
				{
					try
					{
						evalDisableEdit = dataObject.getFormulas().get(propData.getDisableEdit().getSourceText().trim());
						if (evalDisableEdit!=null)
						{
							// Invalidate marks the evaluation dirty, so the dirty check below
							// always passes and Evaluate runs on every setHost.
							evalDisableEdit.Invalidate();
							if (evalDisableEdit.getDirty())
							{
								evalDisableEdit.Evaluate();
							}
							break;
						}
					}
					catch(InterruptedException e)
					{
						// Rethrown so the generic catch below does not swallow an interrupt and
						// keep retrying.
						throw e;						
					}
					catch(Exception e)
					{
						e.printStackTrace();
						this.dataObject.getOwnerCollection().getViewLayout().waitUntilReady();
					}
				}
			}
			if (propData.getDisableVisible()!=null)
			{
				for (int i=0;i<3;i++)
				{
					try
					{
						evalDisableVisible = dataObject.getFormulas().get(propData.getDisableVisible().getSourceText().trim());
						if (evalDisableVisible!=null)
						{
							evalDisableVisible.Invalidate();
							if (evalDisableVisible.getDirty())
							{
								evalDisableVisible.Evaluate();
							}	
							break;
						}
					}
					catch(InterruptedException e)
					{
						throw e;						
					}
					catch(Exception e)
					{
						e.printStackTrace();
						this.dataObject.getOwnerCollection().getViewLayout().waitUntilReady();
					}
				}

			}
			
		}
		
		for (String itKey : this.keySet())
		{
			this.get(itKey).setHost(dataObject);
		}
		for (XoneDataLayout itFloatLayout : mapFloatingDataLayouts.values())
		{
			itFloatLayout.setHost(dataObject);
		}
	}
	
	/**
	 * A node without prop data reports 0, which overlaps no mask, so clone drops it.
	 */
	public int getVisibility()
	{
		int rv = 0;
		if (propData!=null)
		{
			rv = propData.getVisibility();
		}
		return rv;
	}
	
	public XonePropData getPropData()
	{
		return propData;
	}
	
	public boolean isContainer() {
		return bContainer;
	}
	
	public boolean isGroup() {
		return bGroup;
	}
	public boolean isHorizontalLayout()
	{
		return bHorizontalLayout;
	}

	public XoneDataLayout getParent() {
		return parentDataLayout;
	}

	public LinkedHashMap<String, XoneDataLayout> getFloatingLayouts() {
		return mapFloatingDataLayouts;
	}
	
	public boolean isScrollable()
	{
		return bScrollable;
	}
	
	public boolean isPaginated()
	{
		return bPaginated;
	}
	
	public void setScrollable(boolean bScrollable)
	{
		this.bScrollable = bScrollable;
	}
	
	public void setPaginated(boolean bPaginated)
	{
		this.bPaginated = bPaginated;
	}

	public ArrayList<String> getOrderedKeys() {
		return lstOrderedKeys;
	}

	public IXoneObject getHost() {
		return dataObject;
	}

	/**
	 * A put appends to lstOrderedKeys only when the key is not already listed there, so a
	 * repeated key keeps its first position.
	 */
	@Override
	public XoneDataLayout put(String key, XoneDataLayout layout) {
		if (!lstOrderedKeys.contains(key))
		{
			lstOrderedKeys.add(key);
		}
		return super.put(key, layout);
	}
	
	/**
	 * Overloads Map.remove(Object) for String arguments; the key is taken out of the ordered list
	 * even if the map did not hold it.
	 */
	public void remove(String key)
	{
		if (this.containsKey(key))
		{
			super.remove(key);
		}
		lstOrderedKeys.remove(key);
	}

	/**
	 * The first layout under a key wins; a later one is ignored and gets no parent.
	 */
	public void addLayout(String key, XoneDataLayout layout) {
		if (!this.containsKey(key))
		{
			this.put(key, layout);
			layout.setParent(this);
		}
		
	}

	public void addFloatingLayout(String key, XoneDataLayout layout) {
		if (!mapFloatingDataLayouts.containsKey(key))
		{
			mapFloatingDataLayouts.put(key, layout);
			layout.setParent(this);
		}
	}

	/**
	 * Example with children A(visibility 1), B(2), C(1) and mask 1: A is cloned and kept, B fails
	 * the mask so A's clone takes B's horizontal flag, then C is cloned and kept. A container
	 * whose filtered clone has no children is dropped, but it still becomes lastClone.
	 */
	public XoneDataLayout clone(int nVisibility) {
		XonePropData clonedPropData;
		clonedPropData = propData;
		
		// The four-argument constructor leaves group and paginated false, so the setters below
		// copy them across.
		XoneDataLayout clonedLayout = new XoneDataLayout(clonedPropData, bContainer, bFloating, bScrollable);
		clonedLayout.setContainer(this.isContainer());
		clonedLayout.setGroup(this.bGroup);
		clonedLayout.setPaginated(this.isPaginated());
		clonedLayout.setScrollable(this.isScrollable());
		clonedLayout.setVisibility(this.getVisibility());
		clonedLayout.evalDisableEdit = this.evalDisableEdit;
		clonedLayout.evalDisableVisible = this.evalDisableVisible;
		clonedLayout.setHorizontalLayout(this.isHorizontalLayout());
		XoneDataLayout lastClone = null;
		XoneDataLayout itDataLayout;
		for (String itKey : this.lstOrderedKeys)
		{
			itDataLayout = this.get(itKey);
			if ((itDataLayout.getVisibility() & nVisibility)!=0)
			{
				lastClone = itDataLayout.clone(nVisibility);				
				if (lastClone.isContainer() && lastClone.size()==0)
				{
					continue;//Empty frame
				}
				clonedLayout.put(itKey, lastClone);
			}
			else
			{
				if (lastClone!=null)
				{
					lastClone.setHorizontalLayout(itDataLayout.isHorizontalLayout());
				}
			}
		}
		// Floating children are filtered by the same mask but are kept even when empty, and no
		// horizontal flag is passed along.
		for (String itKey : this.mapFloatingDataLayouts.keySet())
		{
			itDataLayout = this.mapFloatingDataLayouts.get(itKey);
			if ((itDataLayout.getVisibility() & nVisibility)!=0)
			{				
				clonedLayout.addFloatingLayout(itKey, itDataLayout.clone(nVisibility));
			}
		}
		return clonedLayout;
	}
	
	/**
	 * Loops while the evaluation is dirty, blocking on its ready event, then returns the stored
	 * value converted to a boolean.
	 */
	public boolean isDisabled() throws InterruptedException
	{
		if (evalDisableEdit==null)
		{
			return false;
		}
		else
		{
			while (evalDisableEdit.getDirty())
			{
				evalDisableEdit.waitUntilReady();
			}
			return evalDisableEdit.getBoolValue();
		}
	}
	
	/**
	 * Same waiting rule as isDisabled, applied to the disable-visible evaluation.
	 */
	public boolean isHidden() throws InterruptedException
	{
		if (evalDisableVisible==null)
		{
			return false;
		}
		else
		{
			while (evalDisableVisible.getDirty())
			{
				evalDisableVisible.waitUntilReady();
			}
			return evalDisableVisible.getBoolValue();
		}
	}

	/**
	 * Depth-first in key order, checking each child's own name before its subtree; the first match
	 * wins and floating children are not searched.
	 */
	public XoneDataLayout findFieldLayout(String propName) {
		XoneDataLayout propLayout;
		for (String itKey : this.keySet())
		{
			propLayout = this.get(itKey);
			
			if (propLayout.getPropData().getPropName().equals(propName))
			{
				return propLayout;
			}
			else
			{
				propLayout = propLayout.findFieldLayout(propName);
				if (propLayout!=null)
				{
					return propLayout;
				}
			}
		}
		return null;
	}

	public HashMap<String, XoneDataLayout> getCachedChildLayout() {		
		return this.mapCachedChildDataLayouts;
	}
	
	

	/**
	 * Recurses only into children marked as containers; floating children keep their caches.
	 */
	public void clearCache() {
		this.mapCachedChildDataLayouts.clear();
		XoneDataLayout itLayout;
		for (String itKey : this.keySet())
		{
			itLayout = this.get(itKey);
			if (itLayout.isContainer())
			{
				itLayout.clearCache();
			}
		}		
	}
	
	
}
