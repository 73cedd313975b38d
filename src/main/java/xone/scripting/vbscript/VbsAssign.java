/*
 * Assignment statement: resolves the left expression to a runtime object, evaluates the right
 * expression for reading, and stores the value when the target is assignable. A plain variable on
 * the left is looked up for assignment and created through the runtime when it is missing. Any
 * other left expression is evaluated for writing and must yield a runtime object. Errors use
 * runtime messages with English fallbacks and carry the statement's code line.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsAssign extends ExecuteItem {
	
	protected ExpressionItem m_leftExp;
	protected ExpressionItem m_rightExp;

	public VbsAssign(int aCodeLine) {
		super(aCodeLine);
	}
	public void SetRExp(ExpressionItem aExp) {
		m_rightExp = aExp;
	}
	
	public ExpressionItem GetRExp() {
		return (m_rightExp);
	}
	
	public void SetLExp(ExpressionItem aExp) {
		m_leftExp = aExp;
	}
	
	public ExpressionItem GetLExp() {
		return (m_leftExp);
	}

	/**
	 * Returns the target object or null. Null comes only from a non-variable left expression that
	 * evaluates to null, and Execute reports that case as not an lvalue.
	 */
	protected IRuntimeObject GetLeftExpression(IScriptRuntime runtime) throws Exception {
		IRuntimeObject item;
		if (m_leftExp == null) {
			throw new XoneScriptException(
					runtime.GetMessage("SYS_MSG_VBS_MISSINGLVALUE", "VBS Runtime Error. Missing lvalue in expression."),-1,getCodeLine());
		}

		if (m_leftExp instanceof VbsVar) {
			VbsVar e = (VbsVar) m_leftExp;

			String exprName = e.GetName();

			item = runtime.GetNamedItem(exprName, ItemPurpose.ITEM_PURPOSE_ASSIGN);
			
			if (item == null) {
                // A missing variable is added with a null value and looked up again. If the
                // runtime still can't find it, the assignment fails with an error naming the
                // variable.
                runtime.AddVariable(exprName, null);
				item = runtime.GetNamedItem(exprName, ItemPurpose.ITEM_PURPOSE_ASSIGN);
				if (item == null) {
					String errStr = runtime.GetMessage("SYS_MSG_VBS_CANNOTCREATEVAR", "VBS Runtime Error. Cannot create variable '{0}'.");
					errStr = errStr.replace("{0}", ((VbsVar) m_leftExp).GetName());					
					throw new XoneScriptException(errStr,-1,getCodeLine());
				} 
			}
			return item;
		} else {
			// Evaluating for writing lets an array element or a property return an object that
			// accepts a value, such as the evaluator or property manager from
			// VbsArrayFunctionMethod.
			Object o = m_leftExp.Evaluate(runtime, EvaluatePurpose.EP_WRITE);
			
			if (o == null)
				return null;
			
			if (!(o instanceof IRuntimeObject )) {
				throw new XoneScriptException(
					runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."),-1,getCodeLine());
			}
			
			item = (IRuntimeObject) o;
			return item;		
		}
	}

	public ExpressionItem getLeftExpression() {
		return (m_leftExp);
	}
	public ExpressionItem getRightExpression() {
		return (m_rightExp);
	}
	
	public void Dump(int aDepth) {
		String s;
		String leader = GenerateLeader(aDepth);
		s = leader + "CVbsAssign<" + hashCode() + ">\r\n";
		System.out.print(s);
		if (m_leftExp != null) {
			s = leader + "\tLeft Exp:\r\n";
			System.out.print(s);
			m_leftExp.Dump(aDepth + 2);
		}
		if (m_rightExp != null) {
			s = leader + "\tRight Exp:\r\n";
			System.out.print(s);
			m_rightExp.Dump(aDepth + 2);
		}
	}

	public void Execute(IScriptRuntime runtime) throws Exception {
		IRuntimeObject item = GetLeftExpression(runtime);
		
		if (item == null){
			throw new XoneScriptException(
					runtime.GetMessage("SYS_MSG_VBS_NOTLVALUE", "VBS Runtime Error. Expression is not an lvalue."),-1,getCodeLine());			
		}
		
		Object paramToEval = null;
		// The right side is evaluated only after the target resolves, so a bad lvalue fails before
		// any right-side evaluation; m_rightExp must be set.
		paramToEval = m_rightExp.Evaluate(runtime, EvaluatePurpose.EP_READ);
		
		// A non-assignable target that has a default method passes without error and without
		// storing the value; one with no default method makes the statement fail.
		if (item instanceof IAssignable) {
			((IAssignable)item).AssignValue(paramToEval);
		} else {
			if (StringUtils.IsEmptyString(item.getDefaultMethod()))
				throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_NOTASSIGNABLE", "VBS Runtime Error. Expression is not assignable."),-1,getCodeLine());
		}
		
		return;
	}
}
