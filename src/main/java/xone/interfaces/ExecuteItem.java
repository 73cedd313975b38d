/*
 * Base for executable script nodes: subclasses supply Execute and Dump. The base records the
 * owning script and marks the item ready once a non-null owner is set.
 */
package xone.interfaces;

import com.pelvera.interfaces.IScriptRuntime;

import xone.scripting.vbscript.VbsFScript;

public abstract class ExecuteItem extends VbsNode implements IExecuteItem {
	
	protected boolean m_bReady;
	protected String m_szLeaderBuf;
	protected VbsFScript m_owner;
	
	public ExecuteItem (int codeLine)
    {
    	super (codeLine);
    }
	
	public abstract void Execute (IScriptRuntime scriptRuntime) throws Exception;
	public abstract void Dump (int tabLevel);
	
    /**
     * Builds tabCount tab characters, so 3 gives three tabs, and zero or a negative count gives an
     * empty string.
     */
    public String GenerateLeader (int tabCount)
    {
        String szLeader = "";
        if (tabCount > 0)
            for (;tabCount > 0; tabCount--)
                szLeader += "\t";
        return szLeader;
    }

	public boolean IsReady() {
		return m_bReady;
	}
	
    public VbsFScript getOwner()          { return m_owner; }
	
    public void setOwner (VbsFScript owner)
    {
        m_owner = owner;
        // Passing null keeps m_bReady as it was, so readiness is never reset here.
        if (owner != null)
            m_bReady = true;
    }
}
