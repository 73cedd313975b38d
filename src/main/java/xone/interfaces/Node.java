/*
 * Base holding a code line; the setter ignores negative values, although the constructor accepts
 * any.
 */
package xone.interfaces;

public abstract class Node {
	
	protected int codeLine;
	
	public int getCodeLine() {
		return codeLine;
	}
	
	public void setCodeLine(int codeLine) {
		if (codeLine >= 0)
			this.codeLine = codeLine;
	}
	
	public Node (int codeLine)
	{
		this.codeLine = codeLine;
	}
}
