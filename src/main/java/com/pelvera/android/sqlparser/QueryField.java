/*
 * Holds a field name and its alias as mutable strings, set together in the constructor and
 * changeable later through the setters.
 */
package com.pelvera.android.sqlparser;

public class QueryField{
	private String m_strField;
	private String m_strAlias;

	public QueryField(String strField, String strAlias)
	{
		m_strField = strField;
		m_strAlias = strAlias;
	}

	public String getName()
	{
		return m_strField;
	}
	public void setName(String strName)
	{
		m_strField = strName;
	}
	
	public String getAlias()
	{
		return m_strAlias;
	}
	
	public void setAlias(String strAlias)
	{
		m_strAlias = strAlias;
	}
	
}
