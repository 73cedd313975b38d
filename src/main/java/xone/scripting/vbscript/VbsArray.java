/*
 * Subclass that adds no behavior; it only passes name, parameter count and line to the parent.
 */
package xone.scripting.vbscript;

public class VbsArray extends VbsArrayFunctionMethod {
	public VbsArray(String aName, int aParams, int aCodeLine) {
		super(aName, aParams, aCodeLine);
	}
}
