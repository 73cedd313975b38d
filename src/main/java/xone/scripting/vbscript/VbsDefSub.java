/*
 * Marks a definition as a sub; its behavior comes from the shared base.
 */
package xone.scripting.vbscript;

public class VbsDefSub extends VbsDefFuncSub 
{
	public VbsDefSub(String name, int startLine) { super(name, startLine); }
}
