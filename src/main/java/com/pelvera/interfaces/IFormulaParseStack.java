/*
 * Holds formula tokens in a Vector, with a count, clearing and a copy returned as a new stack.
 */
package com.pelvera.interfaces;

import java.util.Vector;

public interface IFormulaParseStack
{
	int getCount();
	Vector<FormulaToken> getTokenList();
	void Clear();
	IFormulaParseStack Clone();
}
