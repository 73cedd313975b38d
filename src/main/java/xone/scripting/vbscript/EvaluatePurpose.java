/*
 * Integer codes that tell Evaluate whether the caller wants a value to read or a target to write.
 */
package xone.scripting.vbscript;

public class EvaluatePurpose {
	public static final int EP_READ = 0;
	public static final int EP_WRITE = 1;
}
