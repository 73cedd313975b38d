/*
 * Holds a default table and field for a mapping, plus per-condition alternatives kept in two
 * tables keyed by the condition string. SetMappingData stores an empty condition in the default
 * pair. Any other condition fills both tables and records the condition's name.
 */
package com.pelvera.replicator;

import java.util.Hashtable;

import xone.utils.StringUtils;

public class MapItem {
	
	private String m_strTable;
	private String m_strField;
	
	private String m_strCondition;
	
	private Hashtable<String, String> m_lstTables;
	private Hashtable<String, String> m_lstFields;
	
	public MapItem(String strTable, String strField, String strCondition) {
		m_strTable = strTable;
		m_strField = strField;
		m_strCondition = strCondition;
		
		m_lstFields = new Hashtable<String, String>();
		m_lstTables = new Hashtable<String, String>();
	}

	public String getConditionField() {
		return m_strCondition;
	}

	public void setConditionField(String strCondition) {
		m_strCondition = strCondition;
	}

	public String getField() {
		return m_strField;
	}
	
	/**
	 * Returns null when no mapping exists for this exact condition string.
	 */
	public String getField(String strCondition) {
		if(m_lstFields.containsKey(strCondition)) {
			return m_lstFields.get(strCondition);
		}
		
		return null;
	}

	public void setField(String strField) {
		m_strField = strField;
	}

	public String getTable() {
		return m_strTable;
	}
	
	public String getTable(String strCondition) {
		if(m_lstTables.containsKey(strCondition)) {
			return m_lstTables.get(strCondition);
		}
		
		return null;
	}

	public void setTable(String strTable) {
		m_strTable = strTable;
	}
	
	/**
	 * The tables and fields maps are always filled together, so checking the tables map alone
	 * shows whether any conditional mapping was stored.
	 */
	public boolean HasConditions() {
		return m_lstTables.size() > 0;
	}

	public void SetMappingData(String strTable, String strField, String strCondition) {
		if(StringUtils.IsEmptyString(strCondition)) {
			m_strTable = strTable;
			m_strField = strField;
		} else {
			m_lstTables.put(strCondition, strTable);
			m_lstFields.put(strCondition, strField);
			
			if(!strCondition.contains("=")) {
				m_strCondition = strCondition;
			} else {
				// Only the text before the first "=" is kept as the condition name, while the maps
				// keep the full string as key. For example, "STATUS=1" stores "STATUS" here and is
				// looked up again with "STATUS=1".
				m_strCondition = strCondition.split("=")[0];
			}
		}		
	}
}
