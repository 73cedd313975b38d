/*
 * Mutable holder for one replication block's fields; starts with a zero index, a 20-byte timestamp
 * buffer and an empty map table.
 */
package com.pelvera.replicator.protocol;

import java.util.Hashtable;

public class RplBlock {
	public int m_nIDX;
	public String m_nSQL;
	public byte m_nTimestamp[];
	public String m_OID;
	public int m_PMAP;
	@SuppressWarnings("rawtypes")
	public Hashtable m_hMapInfo;            
	public boolean m_bDMID=false;
	public int m_nDMIDPR;

	public RplBlock()
	{
		m_nIDX=0;
		m_nTimestamp=new byte[20];
		m_hMapInfo=new Hashtable();
	}
}
