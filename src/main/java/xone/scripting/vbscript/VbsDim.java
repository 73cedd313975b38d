package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;

/**
 * DIM statement; it declares each listed variable in the current scope, in order.
 */
public class VbsDim extends ExecuteItem
{
	protected Vector<VbsVar> m_vars = new Vector<VbsVar>();

	public VbsDim(int startLine){super(startLine);}
	
	void AddVar(VbsVar newVar)
	{
		m_vars.addElement(newVar);
	}

	public void Dump(int indent)
	{
		// Generate "leader" spaces
		String leader = GenerateLeader(indent);
		String dumpLine = leader + "CVbsDim<" + hashCode() + ">\r\n";
		System.out.print(dumpLine);
		VbsVar CurVar = null;
		if (m_vars.size() > 0)
		{
			dumpLine = leader + "\tVars:\r\n";
			System.out.print(dumpLine);
			for (int i = 0; i < m_vars.size(); i++)
			{
				CurVar = m_vars.elementAt(i);
				CurVar.Dump(indent + 2);
			}
		}
	}
	/**
	 * Redeclaring a name already in this scope fails, but a name from an outer scope may be
	 * shadowed.
	 */
	public void	Execute(IScriptRuntime rt) throws Exception
	{
		VbsVar curVar = null;
		for (int i = 0; i < m_vars.size(); i++)
		{
			curVar = m_vars.elementAt(i);
			
			// Antes de crear la variable, se busca en el espacio de nombres
			// para fallar si se declara de nuevo con DIM en el mismo ámbito
			IRuntimeObject rtObj = rt.GetNamedItem(curVar.GetName(), ItemPurpose.ITEM_PURPOSE_EVAL);
			if (rtObj != null && rtObj.getScope().equals(rt.getCurrentScope()))
			{
				String msgTemplate = rt.GetMessage("SYS_MSG_VBS_ALREADYDECLARED", "VBS Runtime Error. Variable '{0}' is already declared.");
				String errMsg = msgTemplate.replace("{0}", curVar.GetName());
				// Variables declared earlier in the same DIM stay declared when a later one fails.
				throw new XoneScriptException(errMsg, -1, getCodeLine());
			}
			// Scalars pass null dimensions; an array passes its element counts, one more than each
			// declared upper bound, e.g. Dim a(3,4) gives {4,5}.
			int    dims[] = null;
			if (curVar instanceof VbsDefArray)
			{
				VbsDefArray newArray = (VbsDefArray)curVar;
				if (newArray.getDimensions() != null)
				{
					dims = new int[newArray.getDimensions().length];
					for (int j = 0; j < dims.length; j++) dims[j] = newArray.getDimensions()[j] + 1;
				}
			}
			rt.AddVariable(curVar.GetName(), dims);
		}
	}
}
