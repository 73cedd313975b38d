/*
 * Adds and checks breakpoints by namespace and line, receives instruction start and end notices,
 * and exposes break state through flags.
 */
package com.pelvera.interfaces;

public interface IDebugger {
	Object getCurrentBlock();
	void setCurrentBlock(Object currentBlock);
	boolean getCodeChanged();
	boolean getBreakPending();
	boolean getPropagateBreak();
	void AddBreakpoint(String sNamespace, int nLine);
	boolean CheckBreakpoint(String sNamespace, int nLine);
	void InstructionReady();
	void InstructionCompleted();
	void Break(boolean sLevelChange);
	void ScopeChanged();
}
