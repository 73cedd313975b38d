/*
 * Pairs a main data object with a string-to-string field table that starts empty and is handed out
 * for callers to fill.
 */
package xone.runtime.core;

import java.util.Hashtable;

public class LinkData
{
	private XoneDataObject m_main;
	private Hashtable<String,String> m_lstFields;
	
	public LinkData(XoneDataObject oMain)
	{
		m_main = oMain;
		m_lstFields = new Hashtable<String,String>(); 
	}

	public Hashtable<String,String> getFields()
	{
		return m_lstFields;
	}

	public XoneDataObject getMain()
	{
		return m_main;
	}
}
