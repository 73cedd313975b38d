/*
 * Marks a definition as a function; its behavior comes from the shared base.
 */
package xone.scripting.vbscript;

public class VbsDefFunc extends VbsDefFuncSub 
{
	public VbsDefFunc(String name, int startLine) { super(name, startLine); }
}
