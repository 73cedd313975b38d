/*
 * Execution scope for script code. It holds named items and formal parameters and tracks the
 * current script item and code line. It signals break and exit toward target items and reports
 * whether each was signaled. Error checking can be switched on and off, and getIsGlobal
 * distinguishes the global scope from the rest.
 */
package xone.interfaces;

import java.util.List;

public interface IRuntimeScope {

	void SetBreakTarget (IExecuteItem runtimeObject);
	void SetExitTarget (IExecuteItem runtimeObject);

    void Exit ();
    void ExitComplete ();

	void AddFormalParameter (IRuntimeObject parameter) throws XoneScriptException;
	void SetNamedItem (String name, IRuntimeObject object);
	void SetNamedItem (IRuntimeObject object);

	IRuntimeObject GetNamedItem (String name, int objectType);

	IRuntimeObject getOwner ();
	
	String getName ();

	boolean getIsGlobal ();
	List<String> getLocalVariables ();
	boolean getExitSignaled ();
	boolean getBreakSignaled();
	
	IExecuteItem getBreakTarget();
	IExecuteItem getExitTarget();

    void setCurrentScript (IExecuteItem item);
    IExecuteItem getCurrentScript ();
	int  getCurrentCodeLine ();
    void setCurrentCodeLine (int value);
	boolean getErrorCheck ();
	
	void ActivateErrorCheck ();
	void DeactivateErrorCheck ();

	void BreakInit ();
	void BreakEnd ();
}
