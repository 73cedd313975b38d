/*
 * Runs On Error Resume Next by turning off the current scope's error check, so block errors are
 * recorded rather than rethrown.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;

public class VbsErrorDeactivate extends ExecuteItem {
	public VbsErrorDeactivate(int startLine) {
		super(startLine);
	}
	@Override
	public void Execute(IScriptRuntime rt) throws Exception
	{
		// resume next statement
		rt.getCurrentScope().DeactivateErrorCheck();
	}
	public void Dump(int indent)
	{}
}
