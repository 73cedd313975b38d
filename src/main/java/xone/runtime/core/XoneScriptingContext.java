/*
 * Holds the state for parsing and running one VBScript: a global scope created up front, a stack
 * of nested scopes, the parser and its parsed script, the current code line and the included
 * scripts. ParseScript has to succeed before Execute, which otherwise throws. EnterScope and
 * LeaveScope work as a pair around each nested object. While no scope is entered, getCurrentScope
 * and SetNamedItem fall back to the global scope. The message holder taken from the host is shared
 * by every scope and parser created here.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSRuntimeScope;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;

public class XoneScriptingContext {
	private IRuntimeScope m_globalScope;
	private IScriptRuntime m_host;
	private IMessageHolder m_messages;

	private VbsFScript m_parser;
	private VbsScript m_parsedScript;
	private boolean m_bExecuting;
	private Stack<IRuntimeScope> m_stkScopes;
	private IRuntimeScope m_currentScope;
	private int m_nCurrentLine;

	private Vector<VbsScript> m_lstIncludedScripts;

	public XoneScriptingContext(IScriptRuntime runtime) {
		m_host = runtime;
		// The runtime must also implement IXoneApp, or this cast throws ClassCastException.
		m_messages = ((IXoneApp) m_host).getMessageHolder();
		m_globalScope = new XoneVBSRuntimeScope(null, m_messages, true);
		m_stkScopes = new Stack<IRuntimeScope>();
		m_lstIncludedScripts = new Vector<VbsScript>();
	}

	public IRuntimeScope getGlobalScope() {
		return m_globalScope;
	}

	public IRuntimeScope getCurrentScope() {
		if (m_currentScope != null)
			return m_currentScope;
		else
			return m_globalScope;
	}

	public int getCurrentCodeLine() {
		return m_nCurrentLine;
	}

	public void setCurrentCodeLine(int nIndex) {
		m_nCurrentLine = nIndex;
	}

	public VbsScript getCurrentScript() {
		return m_parsedScript;
	}

	public void setCurrentScript(VbsScript currentScript) {
		m_parsedScript = currentScript;
	}

	public VbsFScript getParsedScript() {
		return m_parser;
	}

	/**
	 * The previous scope is pushed only when one exists, so the first EnterScope leaves the stack
	 * empty. Example: Enter A gives current A with stack []; Enter B gives current B with stack
	 * [A].
	 */
	public void EnterScope(IRuntimeObject oScopeItem) {
		if (m_currentScope != null) {
			m_stkScopes.push(m_currentScope);
		}
		m_currentScope = new XoneVBSRuntimeScope(oScopeItem, m_messages);
		setCurrentCodeLine(-1);
	}

	/**
	 * Continuing the example: Leave gives current A with stack []; a second Leave finds the stack
	 * empty and sets current to null, so getCurrentScope returns the global scope again.
	 */
	public void LeaveScope() throws Exception {
		if (m_stkScopes.size() <= 0) {
			m_currentScope = null;
		} else {
			m_currentScope = m_stkScopes.pop();
		}

		m_nCurrentLine = -1;
	}

	public void SetNamedItem(IRuntimeObject oScopeItem) {
		if (m_currentScope != null) {
			m_currentScope.SetNamedItem(oScopeItem);
		} else {
			m_globalScope.SetNamedItem(oScopeItem);
		}
	}

	/**
	 * Each call replaces both the parser and the parsed script. The result is false when RunCode
	 * yields no script.
	 */
	public boolean ParseScript(String strName, String strContent)
			throws XoneScriptException {
		m_parser = new VbsFScript(strName, m_messages);
		m_parser.AddLines(strContent);
		m_parsedScript = m_parser.RunCode();

		return m_parsedScript != null;
	}

	public void Execute() throws Exception {
		if (m_parsedScript == null) {
			// aqui há q lanzarl error
			throw new XoneScriptException(
					"No se puede ejecutar este contexto porque no tiene script asignado.",
					-1, this.getCurrentCodeLine());
		} else {
			m_bExecuting = true;
			// The finally block clears the executing flag even when the script throws, so
			// IsExecuting does not stay true after a failure.
			try {
				m_parsedScript.Execute(m_host);
			} finally {
				m_bExecuting = false;
			}
		}
	}

	public boolean IsExecuting() {
		return m_bExecuting;
	}

	/**
	 * Empties the scope stack and builds a new global scope. The current scope, parsed script,
	 * line and included scripts are left as they are.
	 */
	public void Clear() {
		m_stkScopes.removeAllElements();

		m_globalScope = new XoneVBSRuntimeScope(null, m_messages, true);
	}

	public void AddIncludedScript(VbsScript oScript) {
		m_lstIncludedScripts.addElement(oScript);
	}

	/**
	 * Package-private; returns the live vector rather than a copy.
	 */
	Vector<VbsScript> GetIncludedScripts() {
		return m_lstIncludedScripts;
	}

}
