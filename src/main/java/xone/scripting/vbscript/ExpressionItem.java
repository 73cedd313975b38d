/*
 * Abstract base for VBScript expression nodes. Each node is evaluated against a script runtime for
 * reading or writing, and can print itself at an indent depth.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.VbsNode;

public abstract class ExpressionItem extends VbsNode {
	public ExpressionItem(int aCodeLine) {
		super(aCodeLine);
	}
	
	/**
	 * Adds one tab per depth level, so depth 3 gives three tabs; a depth of zero or less gives an
	 * empty string.
	 */
	protected String GenerateLeader(int aDepth) {
		String ret = "";
		if (aDepth > 0) {
			do {
				ret += "\t";
				aDepth--;
			} while (aDepth > 0);
		}
		return (ret);
	}

	public abstract Object Evaluate(IScriptRuntime runtime, int aEvaluationPurpose)
			throws Exception;
	
	public abstract void Dump(int aDepth);
}
