/*
 * Runs a user-defined script function as a runtime item. Invoke enters a new scope, binds each
 * argument to a new variable registered as a formal parameter under the parser's declared name,
 * sets the definition as exit target, executes the body, then reads the result from a variable
 * named XONEFUNC.<name>.RESULT. Assignments to the function name are routed to that result
 * variable and are allowed only while m_bIsExecuting is set around the body. On an exception,
 * Invoke undoes the exit target and scope it set up before rethrowing.
 */
package xone.runtime.scripting;

import com.pelvera.interfaces.IAssignable;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.InvokeType;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.VbsVar;
import xone.scripting.vbscript.XoneVBSItem;
import xone.scripting.vbscript.XoneVBSVariable;

public class XoneVBSUserFunction extends XoneVBSItem implements IAssignable,
		IReadable {

	/**
	 * True only while Invoke is running the body; GetOutputVariable refuses assignments otherwise.
	 */
	boolean m_bIsExecuting;

	public XoneVBSUserFunction(String strName, ExecuteItem parserdata,
			IScriptRuntime runtime) {
		super(strName, null, runtime);

		// The cast requires parserdata to be a VbsDefFuncSub.
		m_parserData = (VbsDefFuncSub) parserdata;

		m_parserData.getBlock().setBreakable(false);
	}

	@Override
	public void AssignValue(Object valSrc) throws Exception {
		// Writing to the function's name stores into its result variable, which Invoke later reads
		// as the return value.
		IAssignable var = GetOutputVariable();

		if (var != null) {
			var.AssignValue(valSrc);
		}
	}

	private IAssignable GetOutputVariable() throws XoneScriptException {
		if (!m_bIsExecuting) {
			throw new XoneScriptException(
					"No se puede asignar valor a un nombre de funci\ufffdn si no es dentro de la propia funci\ufffdn.",
					-1, m_runtime.getCurrentCodeLine());
		}

		// The result name is per function; a function named Sum stores its result in
		// XONEFUNC.Sum.RESULT.
		String name = "XONEFUNC." + this.getName() + ".RESULT";

		m_runtime.AddVariable(name, null);

		if (m_runtime.GetNamedItem(name, ItemPurpose.ITEM_PURPOSE_ASSIGN) == null) {
			m_runtime.AddVariable(name, null);
		}

		IRuntimeObject outVar = m_runtime.GetNamedItem(name,
				ItemPurpose.ITEM_PURPOSE_ASSIGN);

		if (outVar == null) {
			throw new XoneScriptException(
					"Error asignando el resultado de la funci\ufffdn '" + getName()
							+ "'", -1, m_runtime.getCurrentCodeLine());
		}

		return (IAssignable) outVar;
	}

	@Override
	public String getDefaultMethod() {
		return this.getName();
	}

	@Override
	public Object Invoke(String methodName, int nCallType, Object[] data)
			throws Exception {
		// The name check is case-sensitive, unlike scope lookups; a mismatch throws with {0} in
		// the message replaced by the function's name.
		if (!methodName.equals(getName())) {
			methodName = m_runtime.GetMessage("SYS_MSG_VBS_INVALIDNAME",
					"VBS Runtime Error. Invalid function name. Expected: '{0}'")
					.replace("{0}", getName());
			throw new XoneScriptException(methodName, -1,
					m_runtime.getCurrentCodeLine());
		}

		boolean bScopeChanged = false;
		boolean bExitScript = false;

		m_runtime.EnterScope(this);

		try {
			if (m_parserData instanceof VbsScript) {
				VbsScript vbsScript = ((VbsScript) m_parserData);
				m_runtime.getCurrentScope().setCurrentScript(vbsScript);
			}
			
			if (m_runtime.getDebugger() != null) {
				if (m_runtime.getDebugger().getPropagateBreak()) {
					m_runtime.getDebugger().ScopeChanged();
					m_runtime.getDebugger().Break(true);
				}
			}

			// Marks the point after which the catch block must leave the scope entered above.
			bScopeChanged = true;
			
			// Arguments are matched by position to the declared variables and registered before
			// the body creates any local, as AddFormalParameter requires.
			if (data != null) {
				for (int i = 0; i < data.length; i++) {
					VbsVar formalParam = (VbsVar) m_parserData.getVariables()
							.elementAt(i);

					XoneVBSVariable variable = new XoneVBSVariable(
							formalParam.GetName(), null, m_runtime);
					variable.AssignValue(data[i]);
					m_runtime.getCurrentScope().AddFormalParameter(variable);
				}
			}

			m_runtime.getCurrentScope().SetExitTarget(m_parserData);

			// Saving and restoring the previous flag keeps it correct when the function calls
			// itself.
			boolean bWasExecuting = m_bIsExecuting;
			m_bIsExecuting = true;
			bExitScript = true;

			m_parserData.Execute(m_runtime);

			// Restored right after the body so later assignments to the name outside the function
			// fail.
			m_bIsExecuting = bWasExecuting;
			m_runtime.getCurrentScope().SetExitTarget(null);
			bExitScript = false;

			String name = "XONEFUNC." + this.getName() + ".RESULT";

			// Read before LeaveScope, while the function's scope is still current.
			m_result = m_runtime.GetNamedItem(name,
					ItemPurpose.ITEM_PURPOSE_EVAL);

			if (m_result != null) {
				boolean bWasVar = false;

				// An array variable is returned as the variable object itself; other readable
				// results are unwrapped to their value, and a missing result gives null.
				if (m_result instanceof IVariable) {
					if (((IVariable) m_result).IsArray()) {
						m_result = m_result;
						bWasVar = true;
					}
				}

				if (!bWasVar) {
					if (m_result instanceof IReadable) {
						m_result = ((IReadable) m_result).getValue();
					}
				}
			}

			m_runtime.LeaveScope();
			
			if (m_runtime.getDebugger() != null) {
				if (m_runtime.getDebugger().getPropagateBreak()) {
					m_runtime.getDebugger().ScopeChanged();
					m_runtime.getDebugger().Break(true);
				}
			}		
		} catch (Exception ex) {
			// Each flag is set only after its setup step, so the catch block undoes only what was
			// done.
			if (bExitScript) {
				m_runtime.getCurrentScope().SetExitTarget(null);
			}

			if (bScopeChanged) {
				m_runtime.LeaveScope();
			}

			throw ex;
		}

		return m_result;
	}

	protected Object m_result;

	protected VbsDefFuncSub m_parserData;

	@Override
	public Object getValue() throws Exception {
		// Reading the function by name calls it with no arguments.
		return Invoke(getName(), InvokeType.INVOKE_TYPE_METHOD, null);
	}

	@Override
	public void AssignValue(Object obj, int[] aIndexes) throws Exception {
		// Indexed assignment and indexed reading through the function name always throw.
		throw new XoneScriptException(
				"Error de ejecuci\ufffdn. Llamada incorrecta a asignaci\ufffdn de un vector.",
				-1, m_runtime.getCurrentCodeLine());
	}

	@Override
	public Object getValue(int[] aIndexes) throws Exception {
		throw new XoneScriptException(
				"Error de ejecuci\ufffdn. Llamada incorrecta a lectura de un vector usando un nombre de funci\ufffdn.",
				-1, m_runtime.getCurrentCodeLine());
	}

	@Override
	public Object GetPropertyManager(String strKey, Object[] params) {
		return null;
	}
}
