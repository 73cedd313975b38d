/*
 * Holds the state of one script debugging context as paired getters and setters. These cover
 * instruction ready and completed flags, break requests, pending and propagated breaks, the
 * current code line and module name, an int state, and code-changed and stop flags. It also offers
 * activation, deactivation and a main-thread check.
 */
package com.pelvera.interfaces;

public interface IXoneDebugContext {
    public boolean getInstructionReady();
    public void setInstructionReady(boolean aDebugging);
    public void setInstructionCompleted(boolean aWaitSync);
    public int getCurrentCodeLine();
    public void setCurrentCodeLine(int aLine);
    public boolean isMainThread();
    public boolean getInstructionCompleted();
    public boolean getWaitSync();
    public void setWaitSync(boolean aWaitSync);
    public boolean getBreakRequested();
    public void setBreakRequested(boolean aBreakRequested);
    public int getState();
    public void setState(int aState);
    public void Activate();
    public void Deactivate();
    public void popCurrentModuleName();
    public boolean isActive();
    public void setBreakOnNextInstruction(boolean aVal);

    public boolean getBreakOnNextInstruction();

    public String getCurrentModuleName();

    /**
     * Takes any CharSequence, such as a StringBuilder, while getCurrentModuleName returns a
     * String.
     */
    public void setCurrentModuleName(CharSequence moduleName);

    public String getName();

    public void setBreakPending(boolean aBreakPending);
    public boolean getBreakPending();

    public void setPropagateBreak(boolean aPropagateBreak);
    public boolean getPropagateBreak();

    public void setCodeChanged(boolean aCodeChanged);

    public boolean getCodeChanged();

    public boolean getStopDebugging();
    public void setStopDebugging(boolean StopDebugging);
}
