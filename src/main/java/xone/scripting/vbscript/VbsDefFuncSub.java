/*
 * Defines a named function or sub as a script whose body is a function block. Running it wraps the
 * inherited script execution with entry and exit debug log lines, which are written only when a
 * file name has been set. Its function list can be replaced with the elements of another vector.
 */
package xone.scripting.vbscript;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.utils.StringUtils;

public class VbsDefFuncSub extends VbsScript
{
	protected String m_strFileName;
	protected String m_name;

	public VbsDefFuncSub(String name, int startLine)
	{
		super(name, startLine);
		m_name = name;
		// Gives the body a function block that starts on the definition's own line.
		m_block = new VbsFunctionBlock(startLine);
	}
	public VbsBlock getBlock() {
		return m_block;
	}

	/**
	 * Clears first, so repeated calls replace the list rather than append to it; only the elements
	 * are kept, not the caller's vector.
	 */
	void	SetFunctions(Vector<ExecuteItem> functions)
	{
		m_functions.removeAllElements();
		ExecuteItem	cur;
		for (int i = 0; i < functions.size(); i++)
		{
			cur = functions.elementAt(i);
			m_functions.addElement(cur);
		}
	}
		
	public String	getName() { return m_name; }
	void 	setName(String value) { m_name = value; }

	public void	Execute(IScriptRuntime rt) throws Exception
	{
		this.LogBeginExecution();
		// If the inherited execution throws, no exit line is logged.
		super.Execute(rt);
		this.LogEndExecution();
	}

	private void LogBeginExecution() {
		// Skipped when no file name is set; the thread name is appended only when it is non-empty.
		if (!StringUtils.IsEmptyString(m_strFileName)) {
			StringBuilder buff = new StringBuilder();
			buff.append("Entering: ");
			buff.append(this.getName());
			buff.append(". Script file: ");
			buff.append(this.getFilename());
			String threadName = Thread.currentThread().getName();

			if (!TextUtils.isEmpty(threadName))
				buff.append(". Thread name: ").append(threadName);

			Utils.DebugLog("XoneScript", buff);
		}
	}


	private void LogEndExecution() {
		if (!StringUtils.IsEmptyString(m_strFileName)) {
			StringBuilder buff = new StringBuilder();
			buff.append("Exiting: ");
			buff.append(this.getName());
			buff.append(". Script file: ");
			buff.append(this.getFilename());
			String threadName = Thread.currentThread().getName();

			if (!TextUtils.isEmpty(threadName))
				buff.append(". Thread name: ").append(threadName);

			Utils.DebugLog("XoneScript", buff);
		}
	}

	public String getFilename() {
		return m_strFileName;
	}

	public void setFileName(String value) {
		 m_strFileName = value;
	}
}
