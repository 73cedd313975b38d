/*
 * Runs a Do...Loop While statement: the body runs once before the condition is first tested, and
 * the loop repeats while the condition converts to true. The loop registers itself as the scope's
 * break target so that an Exit Do in the body ends it.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

// "Do Loop While (condition)" statement

public class VbsDoLoopWhile extends VbsDo
{
	public VbsDoLoopWhile(int startLine){super(startLine);}
	
	public void	Execute(IScriptRuntime rt) throws Exception
	{
		// Do
		//	....
		// Loop While expression
		Object retVal;
		rt.getCurrentScope().SetBreakTarget(this);
		do
		{
			m_body.Execute(rt);
			// An exit signal stays set for enclosing code. A break is cleared here only when this
			// loop is its target; otherwise it propagates outward.
			if (rt.getCurrentScope().getExitSignaled())
			{ 
				 return;
			}
			else if (rt.getCurrentScope().getBreakSignaled())
			{
				// Only this construct can absorb the signal of the Exit Do
				if (rt.getCurrentScope().getBreakTarget().equals(this))
				{
					rt.getCurrentScope().BreakEnd();
					rt.getCurrentScope().SetBreakTarget(null);
				}
				return;
			}
			retVal = m_expression.Evaluate(rt, EvaluatePurpose.EP_READ);
			// A null condition ends the loop as if it were false; an object condition raises a
			// script error.
			if (retVal == null)
			{
				rt.getCurrentScope().SetBreakTarget(null);
				return;
			}
			else if (retVal instanceof  IRuntimeObject)
			{
				rt.getCurrentScope().SetBreakTarget(null);
				throw new XoneScriptException("Error de ejecución. La expresión de control del lazo no puede ser un objeto.", -1,  getCodeLine());
			}
		}while (NumberUtils.SafeToBool(retVal));
		rt.getCurrentScope().SetBreakTarget(null);
	}

	public void Dump(int indent)
	{
		// Generate "leader" spaces
		String cLeader = GenerateLeader(indent);
		String String = cLeader + "VbsDoLoopWhile<" + hashCode() + ">\r\n";
		System.out.print(String);
		super.Dump(indent + 1);
	}
}
