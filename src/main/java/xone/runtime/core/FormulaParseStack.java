package xone.runtime.core;

import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParseStack;

import java.util.Vector;

import xone.utils.FormulaUtils;

/**
 * The stack is kept in a Vector; the newest token is at the end.
 */
public class FormulaParseStack implements IFormulaParseStack {
	private Vector<FormulaToken> m_tokens = new Vector<>();
	
	public void Clear() {
		m_tokens.removeAllElements();
	}
	
	public void PushToken(FormulaToken token) {
		m_tokens.addElement(token);
	}
	
	public Object PopToken() {
		if (m_tokens.size() == 0)
			return null;
		
		// The top token is removed by its index, so equal tokens further down the stack stay in place.
		Object top_token = m_tokens.lastElement();
		m_tokens.removeElementAt(m_tokens.size() - 1);
		
		return top_token;
	}
	
	public boolean IsTopValue() {
		if (m_tokens.size() == 0)
			return false;
		
		// This looks at the most recent token, at the end of the Vector.
		Object top_element = m_tokens.elementAt(m_tokens.size() - 1);
		
		if (top_element instanceof String)
			return !FormulaUtils.IsOperator(top_element.toString());
		else 
			return true;
	}

	@Override
	public Vector<FormulaToken> getTokenList() {
		// The live list is returned, so changes made by the caller change this stack too.
		return m_tokens;
	}

	@Override
	public int getCount() {
		return m_tokens.size();
	}

	@Override
	public IFormulaParseStack Clone() {
		FormulaParseStack stack = new FormulaParseStack();
		for (int i = 0; i < m_tokens.size(); i++)
			stack.PushToken(m_tokens.get(i));
		
		return stack;
	}
	
}
