/*
 * Describes an array declaration: the dimension count goes to the base variable and the
 * per-dimension sizes are copied into an array.
 */
package xone.scripting.vbscript;

import java.util.Vector;

public class VbsDefArray extends VbsVar
{
	/**
	 * Stays null when built from a dimension count alone.
	 */
	protected Integer[] sizes;
	
	public VbsDefArray(String name, int nDims, int startLine) { super(nDims, name, startLine); }
	public VbsDefArray(String name, Vector<Integer> dimensions, int startLine) 
	{ 
		super(dimensions.size(), name, startLine);
		sizes = new Integer[dimensions.size()];
		dimensions.copyInto(sizes);
	}
	
    public Integer[] getDimensions() { return sizes; }

	
}
