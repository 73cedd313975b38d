/*
 * Runs a Do While...Loop statement: the condition is tested before each pass, so the body may
 * never run. A null or false condition ends the loop, and an object condition raises a script
 * error. The loop registers itself as the break target so that an Exit Do in the body stops it.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

//"Do While expression Loop" statement

public class VbsDoWhileLoop extends VbsDo
{
	public VbsDoWhileLoop(int startLine){super(startLine);}
	
	public void	Execute(IScriptRuntime rt) throws Exception
	{
		// Do While <expression>
		//	statement1
		//	statement2
		//	.. etc.. block
		//	statementN
		// Loop
		rt.getCurrentScope().SetBreakTarget(this);
		// Each pass evaluates the condition, then runs the body, then checks the scope's exit and
		// break signals.
		while(true)
		{
			Object	retVal = m_expression.Evaluate(rt, EvaluatePurpose.EP_READ);
			if (retVal == null)
			{
				rt.getCurrentScope().SetBreakTarget(null);
				break;
			}
			else if (retVal instanceof IRuntimeObject)
			{
				rt.getCurrentScope().SetBreakTarget(null);
				throw new XoneScriptException(rt.GetMessage("SYS_MSG_VBS_LOOPVARNOTOBJECT", "VBS Runtime Error. Loop control expression cannot be an object."), -1,  getCodeLine());
			}
			else if (!NumberUtils.SafeToBool(retVal))
			{
				rt.getCurrentScope().SetBreakTarget(null);
				break;
			}
			m_body.Execute(rt);
			// An exit signal stays set for enclosing code. A break is absorbed only when this loop
			// is its target; otherwise it stays signalled and propagates outward.
			if (rt.getCurrentScope().getExitSignaled())
			{ 
				 break;
			}
			else if (rt.getCurrentScope().getBreakSignaled())
			{
				// Only this construct can absorb the signal of the Exit Do
				if (rt.getCurrentScope().getBreakTarget().equals(this))
				{
					rt.getCurrentScope().BreakEnd();
					rt.getCurrentScope().SetBreakTarget(null);
				}
				break;
			}
			// Continua ejecutando el lazo
		}
	}
	public void Dump(int indent)
	{
		// Generate "leader" spaces
		String cLeader = GenerateLeader(indent);
		String String = cLeader + "VbsDoWhileLoop<" + hashCode() + ">\r\n";
		System.out.print(String);
		super.Dump(indent + 1);
	}
}
