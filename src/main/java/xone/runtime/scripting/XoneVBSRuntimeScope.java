/*
 * Holds the names visible in one script scope: formal parameters and local items sit in two maps
 * keyed by lower-cased name, so lookups ignore case, alongside the owning runtime object. A lookup
 * checks the owner first (only when assigning), then parameters, then locals. Break and exit each
 * keep a signal flag and a current target, with a stack of saved targets so nested constructs can
 * push a target and later restore the previous one by passing null. Parameters must be added
 * before any local item, because AddFormalParameter fails once the local map is non-empty.
 */
package xone.runtime.scripting;

import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IVariable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

import xone.interfaces.ExecuteItem;
import xone.interfaces.IExecuteItem;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.ItemPurpose;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.VbsScript;
import xone.utils.StringUtils;

public class XoneVBSRuntimeScope implements IRuntimeScope {

	protected Hashtable<String, IRuntimeObject> m_lstFormalParameters;
	protected Hashtable<String, IRuntimeObject> m_lstItems;

	protected boolean m_bBreakSignaled;
	protected ExecuteItem m_breakTarget;
	protected Stack<ExecuteItem> m_stkBreakTargets;

	protected boolean m_bExitSignaled;
	protected ExecuteItem m_exitTarget;
	protected Stack<ExecuteItem> m_stkExitTargets;

	protected IRuntimeObject m_execObject;

	protected boolean m_bErrorCheckCondition;

	protected IMessageHolder m_messages;

	protected int m_nCurrentCodeLine;
	protected VbsScript m_currentScript;
	
	protected boolean m_bGlobalScope;

	/**
	 * Both constructors call ActivateErrorCheck, so every new scope starts with error checking on.
	 */
	public XoneVBSRuntimeScope(IRuntimeObject execObject, IMessageHolder msgs,
			boolean bIsGlobal) {
		m_execObject = execObject;
		m_bGlobalScope = bIsGlobal;
		m_lstFormalParameters = new Hashtable<String, IRuntimeObject>();
		m_lstItems = new Hashtable<String, IRuntimeObject>();
		m_stkBreakTargets = new Stack<ExecuteItem>();
		m_stkExitTargets = new Stack<ExecuteItem>();
		ActivateErrorCheck();

		m_messages = msgs;
	}
	
	/**
	 * Leaves m_bGlobalScope at its default false, so a scope built this way reports itself as
	 * non-global.
	 */
	public XoneVBSRuntimeScope(IRuntimeObject execObject, IMessageHolder msgs) {
		m_execObject = execObject;
		m_lstFormalParameters = new Hashtable<String, IRuntimeObject>();
		m_lstItems = new Hashtable<String, IRuntimeObject>();
		m_stkBreakTargets = new Stack<ExecuteItem>();
		m_stkExitTargets = new Stack<ExecuteItem>();
		ActivateErrorCheck();

		m_messages = msgs;
	}

	@Override
	public String getName() {
		if (m_execObject == null)
			return "";
		return m_execObject.getName();
	}

	@Override
	public boolean getBreakSignaled() {
		return m_bBreakSignaled;
	}

	@Override
	public IRuntimeObject getOwner() {
		return m_execObject;
	}

	@Override
	public boolean getExitSignaled() {
		return m_bExitSignaled;
	}

	@Override
	public ExecuteItem getBreakTarget() {
		return m_breakTarget;
	}

	@Override
	public IExecuteItem getExitTarget() {
		return m_exitTarget;
	}

	@Override
	public boolean getIsGlobal() {
		return m_bGlobalScope;
	}

	@Override
	public IRuntimeObject GetNamedItem(String name, int purpose) {
		// When assigning, a name equal to the owner's name (ignoring case) resolves to the owner
		// itself; for any other purpose this step is skipped.
		if ((purpose == ItemPurpose.ITEM_PURPOSE_ASSIGN) && (m_execObject != null)) {
			if (name.compareToIgnoreCase(m_execObject.getName()) == 0) {
				return m_execObject;
			}
		}

		// Parameters are searched before locals, so a parameter shadows a local item with the same
		// lower-cased name; an unknown name yields null.
		String key = name.toLowerCase();

		if (m_lstFormalParameters.containsKey(key)) {
			return m_lstFormalParameters.get(key);
		}

		if (!m_lstItems.containsKey(key)) {
			return null;
		}

		return m_lstItems.get(key);
	}

	@Override
	public void SetNamedItem(IRuntimeObject obj) {
		// An object with an empty name is ignored; an existing item with the same lower-cased name
		// is replaced.
		if (!StringUtils.IsEmptyString(obj.getName())) {
			String key = obj.getName().toLowerCase();
			m_lstItems.put(key, obj);
		}
	}

	@Override
	public void SetNamedItem(String name, IRuntimeObject obj) {
		// An empty name falls back to the object's own name, and a null object with a non-empty
		// name removes that entry, so passing null deletes.
		if (StringUtils.IsEmptyString(name) && (obj != null)) {
			name = obj.getName();
		}

		if (!StringUtils.IsEmptyString(name)) {
			String key = name.toLowerCase();

			if (obj != null)
				m_lstItems.put(key, obj);
			else
				m_lstItems.remove(key);
		}
	}

	@Override
	public void AddFormalParameter(IRuntimeObject obj) throws XoneScriptException {
		// Once any local item exists, parameters are rejected; a repeated parameter name
		// overwrites the earlier one.
		if (m_lstItems.size() > 0) {
			throw new XoneScriptException(m_messages.GetMessage("SYS_MSG_VBS_PARAMERROR",
					"VBS Runtime Error. Formal parameter addition needs to be done before any other operation. This scope has already been used to add local elements."),
					-1, 0);
		} else {
			String key = obj.getName().toLowerCase();
			m_lstFormalParameters.put(key, obj);
		}
	}

	@Override
	public void BreakInit() {
		m_bBreakSignaled = true;
	}

	@Override
	public void BreakEnd() {
		m_bBreakSignaled = false;
	}

	@Override
	public void SetBreakTarget(IExecuteItem target) {

		// A non-null target saves the current one on the stack and becomes current; null restores
		// the last saved target, or clears it when none is saved. For example, setting A, then B,
		// then null leaves A current. The cast throws ClassCastException for any target that is
		// not an ExecuteItem.
		if (target != null) {
			if (m_breakTarget != null) {
				m_stkBreakTargets.push(m_breakTarget);
			}

			m_breakTarget = (ExecuteItem) target;
		} else {
			if (m_stkBreakTargets.size() > 0) {
				m_breakTarget = m_stkBreakTargets.pop();
			} else {
				m_breakTarget = null;
			}
		}
	}

	@Override
	public void Exit() {
		m_bExitSignaled = true;
	}

	@Override
	public void SetExitTarget(IExecuteItem target) {
		// Uses the same save-and-restore scheme as break targets, on its own stack, so break and
		// exit nesting do not interfere.
		if (target != null) {
			if (m_exitTarget != null) {
				m_stkExitTargets.push(m_exitTarget);
			}

			m_exitTarget = (ExecuteItem) target;
		} else {
			if (m_stkExitTargets.size() > 0) {
				m_exitTarget = m_stkExitTargets.pop();
			} else {
				m_exitTarget = null;
			}
		}
	}

	@Override
	public void ExitComplete() {
		m_bExitSignaled = false;
	}

	@Override
	public void ActivateErrorCheck() {
		m_bErrorCheckCondition = true;
	}

	@Override
	public void DeactivateErrorCheck() {
		m_bErrorCheckCondition = false;
	}

	@Override
	public boolean getErrorCheck() {
		return m_bErrorCheckCondition;
	}

	@Override
	public int getCurrentCodeLine() {
		return m_nCurrentCodeLine;
	}

	@Override
	public void setCurrentCodeLine(int nLine) {
		m_nCurrentCodeLine = nLine;
	}

	@Override
	public IExecuteItem getCurrentScript() {
		return m_currentScript;
	}

	@Override
	public void setCurrentScript(IExecuteItem executeItem) {
		// The cast requires a VbsScript; any other item type throws ClassCastException.
		m_currentScript = (VbsScript) executeItem;
	}

	@Override
	public List<String> getLocalVariables() {
		// Collects the lower-cased keys of locals, then parameters, whose objects implement
		// IVariable; order follows Hashtable enumeration, not insertion.
		List<String> local = new ArrayList<String>();

		Enumeration<String> lstKeys = m_lstItems.keys();

		while (lstKeys.hasMoreElements()) {
			String strKey = lstKeys.nextElement();
			if (m_lstItems.get(strKey) instanceof IVariable) {
				local.add(strKey);
			}
		}

		if (m_lstFormalParameters != null) {
			lstKeys = m_lstFormalParameters.keys();
			while (lstKeys.hasMoreElements()) {
				String strKey = lstKeys.nextElement();
				if (m_lstFormalParameters.get(strKey) instanceof IVariable) {
					local.add(strKey);
				}
			}
		}

		return local;
	}
}
