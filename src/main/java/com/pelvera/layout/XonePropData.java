/*
 * Extends PropData with a visibility bit mask, a host object reference, and the disable-edit and
 * disable-visible formula parsers that XoneDataLayout.setHost looks up.
 */
package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

public class XonePropData extends PropData
{
	/**
	 * Stays 0 until setVisibility is called, and 0 overlaps no visibility mask.
	 */
	private int nVisibility;
	private IFormulaParser m_disableEdit;
	private IFormulaParser m_disableVisible;
	private IXoneObject m_obj;
	
	public XonePropData(PropData userItem)
	{
		// Copies only name and title; unlike the other constructors it does not set the sort
		// state.
		super(userItem.getPropName(), userItem.getPropTitle());
	}

	public XonePropData(String propName, String propTitle,
			int horizontallayout, int groupPaddingLeft, int groupPaddingTop,
			int groupPaddingBottom) {
		super(propName, propTitle,
		horizontallayout, groupPaddingLeft, groupPaddingTop,
		groupPaddingBottom);
		setSortState(FieldSortType.SortNone);
	}

	public XonePropData(String propName, String propTitle, int frame, int order) {
		super(propName, propTitle, frame, order);
		setSortState(FieldSortType.SortNone);
	}
	
	public IXoneObject getHost()
	{
		return m_obj;
	}
	
	public int getVisibility()
	{
		return this.nVisibility;
	}
	
	public void setVisibility(int nVisibility)
	{
		this.nVisibility = nVisibility;
	}

	public void setHost(IXoneObject obj) {
		m_obj = obj;
	}
	
	public IFormulaParser getDisableVisible()
	{
		return m_disableVisible;
	}
	public void setDisableVisible(IFormulaParser disableVisible)
	{
		m_disableVisible = disableVisible;
		
	}

	public IFormulaParser getDisableEdit()
	{
		return m_disableEdit;
	}
	
	public void setDisableEdit(IFormulaParser disableEdit) {
		this.m_disableEdit = disableEdit;		
	}
	
	
	
}
