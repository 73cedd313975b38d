/*
 * Evaluates a formula from stored source text, a given string or a prepared parse stack, returning
 * an Object; every evaluation may throw.
 */
package com.pelvera.interfaces;

public interface IFormulaParser
{
	Object EvaluateFormula() throws Exception;
	Object EvaluateFormula(String strFormula) throws Exception ;
	Object EvaluateFormula(IFormulaParseStack cueStack) throws Exception ;
	boolean IsTrigger(String formula);
	String getSourceText();
	IFormulaParseStack getStack();
}
