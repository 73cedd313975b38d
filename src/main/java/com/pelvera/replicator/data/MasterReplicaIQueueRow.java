/*
 * Mutable holder for one queue row: an id, an operation id, a map, an SQL string, an IsDmid flag,
 * a Dmidpr value and a server id. Each value is set and read through its own setter and getter,
 * with no checks.
 */
package com.pelvera.replicator.data;

public class MasterReplicaIQueueRow
{
    /**
     * Nothing is initialised here, so until the setters run the int fields read 0, the flag reads
     * false and the strings read null.
     */
    private int nId;
    private String sOperId;
    private String sMap;
    private String sSql;
    private boolean bIsDmid;
    private int nDmidpr;
    private int nServerId;

    public void setId(int nId)
    {
        this.nId = nId;
    }

    public void setOperId(String sOperId)
    {
        this.sOperId = sOperId;
    }

    public void setMap(String sMap)
    {
        this.sMap = sMap;
    }

    public void setSql(String sSql)
    {
        this.sSql = sSql;
    }

    public void setIsDmid(boolean bIsDmid)
    {
        this.bIsDmid = bIsDmid;
    }

    public void setDmidpr(int nDmidpr)
    {
        this.nDmidpr = nDmidpr;
    }

    public void setServerId(int nServerId)
    {
        this.nServerId = nServerId;
    }

    public int getId()
    {
        return nId;
    }

    public String getOperId()
    {
        return sOperId;
    }

    public String getMap()
    {
        return sMap;
    }

    public String getSql()
    {
        return sSql;
    }

    public boolean getIsDmid()
    {
        return bIsDmid;
    }

    public int getDmidpr()
    {
        return nDmidpr;
    }

    public int getServerId()
    {
        return nServerId;
    }
}
