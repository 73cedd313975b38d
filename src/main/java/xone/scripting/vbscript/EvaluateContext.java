/*
 * Wraps a VbsArrayFunctionMethod so that callers can add parameters to it, ask how many it needs
 * and evaluate it. Every call except GetRequiredParams needs a non-null owner.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

public class EvaluateContext {
	private VbsArrayFunctionMethod m_owner;

	public EvaluateContext(VbsArrayFunctionMethod owner) {
		m_owner = owner;
	}

	int GetRequiredParams() {
		if (m_owner == null)
			return (0);
		return (m_owner.GetParamsCount());
	}

	/**
	 * Each parameter goes to the front of the owner's list, so adding them last-to-first leaves
	 * them in source order.
	 */
	void AddParam(Object aParam) {
		m_owner.InsertEvalParams(aParam);
	}

	public Object Evaluate(IScriptRuntime runtime, int aEvaluationPurpose)
			throws Exception {
		return (m_owner.Evaluate(runtime, aEvaluationPurpose));
	}

	/**
	 * Only a VbsMethodExp owner takes an object; any other owner ignores the call.
	 */
	public void SetObject(ExpressionItem aObject) {
		if (m_owner instanceof VbsMethodExp) {
			((VbsMethodExp) m_owner).SetObject(aObject);
		}
	}
}
