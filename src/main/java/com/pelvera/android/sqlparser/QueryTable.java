/*
 * Models a query table that can chain to a second table, so a join can be rendered as SQL text.
 * getTableName walks the chain recursively, emitting the second table first and then this table's
 * join clause. When translate-joins is set, TranslatedJoinTableName and
 * getTranslatedJoinConditions instead give a comma list of tables and an AND of parenthesised
 * conditions. Names get the literal marker ##PREF## in front unless prefixing is turned off.
 */
package com.pelvera.android.sqlparser;

import android.text.TextUtils;

public class QueryTable
{
	private String m_strTableName;
	private String m_strTableAlias;
	
	private QueryTable m_secondTable;
	private String m_strJoinCondition;
	private eJoinType m_joinType;
	private boolean m_bUsePrefix;
	private boolean m_bTranslateJoins;
	private boolean m_bUseParrentisisAtJoins = false;
	
	public QueryTable(String strName, String strAlias)
	{
		m_strTableName = strName;
		m_strTableAlias = strAlias;
		m_bUsePrefix = true;
		m_joinType = eJoinType.eLeftJoin;
	}
	
	public QueryTable getSecondTable()
	{
		return m_secondTable;
	}
	
	public void setSecondTable(QueryTable second)
	{
		m_secondTable = second;
	}
	
	public boolean getTranslateJoins()
	{
		return m_bTranslateJoins;
	}
	
	public void setTranslateJoins(boolean bValue)
	{
		m_bTranslateJoins = bValue;
		// Pushed down the chain so every nested table renders in the same form.
		if(m_secondTable != null)
		{
			m_secondTable.setTranslateJoins(bValue);
		}
	}
	
	public String getActualName()
	{
		return !m_bUsePrefix ? m_strTableName : String.format("%s%s", "##PREF##", m_strTableName);
	}
	
	public String getAlias()
	{
		return m_strTableAlias;
	}
	
	public void setAlias(String strValue)
	{
		m_strTableAlias = strValue;
	}
	
	public String getJoinCondition()
	{
		return m_strJoinCondition;
	}
	
	eJoinType getJoinType()
	{
		return m_joinType;
	}
	
	public void setJoinCondition(String strCondition, eJoinType joinType)
	{
		m_strJoinCondition = strCondition;
		m_joinType = joinType;
	}
	
	public String getTableName()
	{
		// A lone table renders without its alias.
		if(m_secondTable == null)
			return String.format("%s%s", !m_bUsePrefix ? "" : "##PREF##", m_strTableName);
		
		if(m_bTranslateJoins)
			return TranslatedJoinTableName();
		
		String strSecondTable = m_bUseParrentisisAtJoins ? "(" : "";		
		strSecondTable += m_secondTable.getTableName();
		
		String strClosingPart = m_bUseParrentisisAtJoins ? ")" : "";
			
		// A second table that has a join condition already printed its alias in its own ON clause,
		// so only one without a condition gets its alias here.
		if(TextUtils.isEmpty(m_secondTable.getJoinCondition()))
		{
			strSecondTable += " " + m_secondTable.getAlias();
		}
			
		String strJoinType;
		switch(m_joinType)
		{
			case eInnerJoin:
				strJoinType = "INNER JOIN";
				break;
			case eRightJoin:
				strJoinType = "RIGHT JOIN";
				break;
			default:
				strJoinType = "LEFT OUTER JOIN";
				break;
		}
		
		// Uses this table's own join type and condition: A (alias a, condition a.id=b.id) chained
		// to B (alias b, no condition) gives ##PREF##B b LEFT OUTER JOIN ##PREF##A a ON a.id=b.id.
		return strSecondTable + String.format(" %s %s%s %s ON %s" + strClosingPart, strJoinType, !m_bUsePrefix ? "" : "##PREF##", m_strTableName, m_strTableAlias, m_strJoinCondition);
	}
	
	public String TranslatedJoinTableName()
	{
		String strTable = String.format("%s%s", m_bUsePrefix ? "##PREF##" : "", m_strTableName);
		if(!TextUtils.isEmpty(m_strTableAlias))
			strTable += " " + m_strTableAlias;

		if(m_secondTable != null)
			strTable += "," + m_secondTable.TranslatedJoinTableName();

		return strTable;
	}
	
	public void setTableName(String strTableName)
	{
		m_strTableName = strTableName;
	}

	public boolean getUsePrefix()
	{
		return m_bUsePrefix;
	}
	
	public void setUsePrefix(boolean bValue)
	{
		m_bUsePrefix = bValue;
	}
	
	public String getTranslatedJoinConditions()
	{
		// Each non-empty condition is wrapped in parentheses, so the same A/B chain yields
		// (a.id=b.id).
		String strValue = !TextUtils.isEmpty(m_strJoinCondition) ? "(" + m_strJoinCondition + ")" : "";
			
		if(m_secondTable != null)
		{
			String strNextValue = m_secondTable.getTranslatedJoinConditions();
			if(!TextUtils.isEmpty(strNextValue))
				strValue += " AND " + strNextValue;
		}
		
		return strValue;
	}
}
