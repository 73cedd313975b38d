/*
 * Stack of expression items backed by a Vector, with the last element as the top; pop and peek
 * return null instead of throwing when the stack is empty.
 */
package xone.scripting.vbscript;

import java.util.Vector;

public class ExpressionStack extends java.util.Vector<ExpressionItem> {
	private static final long serialVersionUID = 1L;
	
	public ExpressionStack() {
	}
	
	public void push(ExpressionItem aItem) {
		addElement(aItem);
	}
	
	public ExpressionItem pop() {
		if (size() == 0)
			return (null);
		ExpressionItem e = elementAt(size() - 1);
		removeElementAt(size() - 1);
		return (e);
	}
	
	public ExpressionItem peek() {
		if (size() > 0) {
			return (elementAt(size() - 1));
		}
		return (null);
	}
	
	/**
	 * Clears the target and then copies the elements bottom first, so index 0 of the target holds
	 * the bottom of the stack.
	 */
	public void CopyAndReverse(Vector<ExpressionItem> aToVector)
	{			
		aToVector.removeAllElements();
		for(int i = 0; i < size(); i++)
		{
			Object e = elementAt(i);
			aToVector.addElement((ExpressionItem)e);
		}			
	}
}
