/*
 * Runs an Exit statement by starting a break in the current scope; enclosing blocks and loops see
 * the signal and stop.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

public class VbsExit extends ExecuteItem
{
	protected ExecuteItem m_destination;

	public VbsExit(int startLine) {super(startLine);}
	
	ExecuteItem GetDestination() {return m_destination;}
	void	SetDestination(ExecuteItem value) {m_destination = value;}

	public void	Dump(int indent)
	{
		String cLeader = GenerateLeader(indent);
		String String = cLeader + "VbsExit<" + hashCode() + ">\r\n";
		System.out.print(String);
	}
	public void	Execute(IScriptRuntime rt) throws Exception
	{
		// The break target registered by the enclosing loop decides which construct absorbs this
		// signal.
		rt.getCurrentScope().BreakInit();
	}
}
