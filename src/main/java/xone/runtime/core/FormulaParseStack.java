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
		
		// removeElement removes the first equal element, so if the same token is pushed twice the
		// older copy is removed instead of the top one.
		Object top_token = m_tokens.lastElement();
		m_tokens.removeElement(top_token);
		
		return top_token;
	}
	
	public boolean IsTopValue() {
		if (m_tokens.size() == 0)
			return false;
		
		// This looks at the oldest token at index 0, not the most recent one.
		Object top_element = m_tokens.elementAt(0);
		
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
