/*
 * Checked script error carrying a numeric code and the script line where it arose. It can be built
 * from text, from a cause, or from both.
 */
package xone.interfaces;

import androidx.annotation.NonNull;

public class XoneScriptException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int E_SHOULDTRYDEFAULT = -179001;

	private int m_code;
	private int m_line;

	public XoneScriptException (@NonNull CharSequence csText, int code, int line)
	{
		super (csText.toString());

		m_code = code;
		m_line = line;
	}

	public XoneScriptException (@NonNull Throwable e, @NonNull CharSequence csText, int code, int line)
	{
		super (csText.toString(), e);

		m_code = code;
		m_line = line;
	}

	/**
	 * With only a cause, Throwable's constructor derives the message from the cause's toString.
	 */
	public XoneScriptException (@NonNull Throwable e, int code, int line)
	{
		super (e);

		m_code = code;
		m_line = line;
	}

	public int getCode () {
		return m_code;
	}

	public int getLine () {
		return m_line;
	}
}
