package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

// Activate, Deactivate error check "on error goto 0" & "on error resume next"
public class VbsErrorActivate extends ExecuteItem{
	/**
	 * On Error GoTo 0: errors inside blocks are rethrown again.
	 */
	public VbsErrorActivate(int startLine) {
		super(startLine);
	}
	@Override
	public void Execute(IScriptRuntime rt) throws Exception
	{
		// goto 0 statement
		rt.getCurrentScope().ActivateErrorCheck();
	}
	public void Dump(int indent)
	{}
}
