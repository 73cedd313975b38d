package xone.interfaces;

/**
 * Source position of a script node. The line text starts as empty, never null; the setter skips
 * negative line numbers.
 */
public abstract class VbsNode {
	
	protected int codeLine;
	protected String m_line;
	
	public int getCodeLine() {
		return codeLine;
	}
	
	public void setCodeLine(int codeLine) {
		if (codeLine >= 0)
			this.codeLine = codeLine;
	}
	
	public String getLine() {
		return m_line;
	}
	
	public void setLine(String line) {
		this.m_line = line;
	}
	
	public VbsNode (int codeLine)
	{
		this.codeLine = codeLine;
		m_line = "";
	}
	
	public VbsNode ()
	{
		this.codeLine = 0;
		m_line = "";
	}
}
