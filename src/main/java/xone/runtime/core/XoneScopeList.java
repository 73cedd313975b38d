/*
 * A Vector of EvalScope whose count and get simply delegate to size and elementAt.
 */
package xone.runtime.core;

import java.util.Vector;

public class XoneScopeList extends Vector<EvalScope>{
	private static final long serialVersionUID = 1L;

	public int count()
	{
		return this.size();
	}
	
	public EvalScope get(int nIndex)
	{
		return super.elementAt(nIndex);
	}	
}
