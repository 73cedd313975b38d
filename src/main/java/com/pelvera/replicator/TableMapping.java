/*
 * Holds, for one source table, the link from each field name to a MapItem describing the target.
 * AddFieldMapping creates or updates the item. The getters return null or false for an unmapped
 * field, except GetMapField(field), which returns the "##NOLINK##" marker.
 */
package com.pelvera.replicator;

import java.util.Hashtable;

public class TableMapping 
{
	/**
	 * Keys are field names exactly as given, compared case-sensitively.
	 */
	private Hashtable<String, MapItem> m_lstMappings;
	
	public TableMapping()
	{
		m_lstMappings = new Hashtable<String, MapItem>();
	}	
	
	/**
	 * Returns the live table, so changes made by the caller affect this mapping.
	 */
	public Hashtable<String, MapItem> getMappings()
	{
		return m_lstMappings;
	}
	
	public void AddFieldMapping( String szField, String szTable2, String szField2, String szConditionField )
	{
		// A repeated field is not replaced: its existing item receives the new target through
		// SetMappingData.
		if( !m_lstMappings.containsKey( szField ))
		{
			MapItem mapItem = new MapItem( szTable2, szField2, szConditionField );
			m_lstMappings.put( szField, mapItem );
		}
		else m_lstMappings.get( szField ).SetMappingData( szTable2, szField2, szConditionField ); 
	}
	
	public String GetConditionField( String szField )
	{
		if( m_lstMappings.containsKey( szField ))
			return m_lstMappings.get( szField ).getConditionField();

		return null;
	}
	
	public String GetMapField( String szField )
	{
		if( m_lstMappings.containsKey( szField ))
			return m_lstMappings.get( szField ).getField();
		
		return "##NOLINK##";  
	}
	
	public String GetMapField( String szField, String szTable )
	{
		if( m_lstMappings.containsKey( szField ))
			return m_lstMappings.get( szField ).getField( szTable );
		
		return null;  
	}	
	
	public String GetMapTable( String szField )
	{
		if( m_lstMappings.containsKey( szField ))
			return m_lstMappings.get( szField ).getTable();
		
		return null;	
	}
	
	public String GetMapTable( String szField, String szField2 )
	{
		if( m_lstMappings.containsKey( szField ))
			return m_lstMappings.get( szField ).getTable( szField2 );
		
		return null;
	}
	
	public boolean HasConditions( String szField )
	{
		if( m_lstMappings.containsKey( szField ))
			return m_lstMappings.get( szField ).HasConditions();
		
		return false;
	}
	
	public boolean IsMapped( String szField )
	{
		return m_lstMappings.containsKey( szField );
	}
}
