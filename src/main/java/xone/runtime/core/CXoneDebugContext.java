/*
 * Holds the debugger state of one named script thread: an active flag, a set of break and stepping
 * flags, the scripting context, the current VBScript block, and the current module and line. The
 * flags are plain, unsynchronized fields with no logic of their own; callers set and read them to
 * coordinate stepping. Module names nest: setting a different module pushes the previous one onto
 * a stack, and popCurrentModuleName restores it. The line resets to 0 once the stack is empty.
 */
package xone.runtime.core;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneDebugContext;

import java.util.Stack;

import xone.scripting.vbscript.VbsBlock;

public class CXoneDebugContext implements IXoneDebugContext {
    public static final int JAVASCRIPT_CONTEXT = 2;
    /**
     * A context whose name equals this string counts as the main thread in isMainThread.
     */
    public static final String MAIN_THREAD_NAME = "MainThread";

    protected boolean m_bActive;
    private boolean m_bBreakPending;
    private boolean m_bInstructionCompleted;
    private boolean m_bInstructionReady;
    private boolean m_bBreakRequested;
    private boolean m_bBreakOnNextInstruction;
    private boolean m_bStopDebugging;
    private boolean m_bWaitSync;
    private boolean m_bCodeChanged;
    private boolean m_bPropagateBreak;

    protected int m_state;
    protected String m_strName;
    protected XoneScriptingContext m_scriptContext;
    private int m_currentLine;
    private CharSequence m_currentModule;
    /**
     * Modules entered before the current one, with the most recent on top.
     */
    private Stack<CharSequence> _modulesName = new Stack<CharSequence>();

    protected VbsBlock m_currentBlock;

    public static final int VBSCRIPT_CONTEXT = 1;
    /**
     * Defaults to VBScript; JAVASCRIPT_CONTEXT is the other value defined here.
     */
    private int m_contextLanguageType = VBSCRIPT_CONTEXT;


    public CXoneDebugContext(String strName) {
        m_strName = strName;
    }

    @Override
    public String getName() {
        return m_strName;
    }

    @Override
    public void Activate() {
        m_bActive = true;
    }

    @Override
    public void Deactivate() {
        m_bActive = false;
    }

    @Override
    public boolean isActive() {
        return m_bActive;
    }

    @Override
    public boolean isMainThread(){
        // Throws NullPointerException if the context was constructed with a null name.
        return (m_strName.equals(MAIN_THREAD_NAME));
    }

    @Override
    public boolean getBreakPending() {
        return m_bBreakPending;
    }

    @Override
    public void setBreakPending(boolean breakPending) {
        m_bBreakPending = breakPending;
    }

    @Override
    public boolean getInstructionCompleted() {
        return m_bInstructionCompleted;
    }

    @Override
    public void setInstructionCompleted(boolean instructionCompleted) {
        m_bInstructionCompleted = instructionCompleted;
    }

    @Override
    public boolean getInstructionReady() {
        return m_bInstructionReady;
    }

    @Override
    public void setInstructionReady(boolean instructionReady) {
        m_bInstructionReady = instructionReady;
    }

    @Override
    public boolean getBreakRequested() {
        return m_bBreakRequested;
    }

    @Override
    public void setBreakRequested(boolean breakRequested) {
        m_bBreakRequested = breakRequested;
    }

    @Override
    public boolean getBreakOnNextInstruction() {
        return m_bBreakOnNextInstruction;
    }

    @Override
    public void setBreakOnNextInstruction(boolean breakOnNextInstruction) {
        m_bBreakOnNextInstruction = breakOnNextInstruction;
    }

    @Override
    public boolean getStopDebugging() {
        return m_bStopDebugging;
    }

    @Override
    public void setStopDebugging(boolean stopDebugging) {
        m_bStopDebugging = stopDebugging;
    }

    @Override
    public boolean getWaitSync() {
        return m_bWaitSync;
    }

    @Override
    public void setWaitSync(boolean waitSync) {
        m_bWaitSync = waitSync;
    }

    @Override
    public boolean getCodeChanged() {
        return m_bCodeChanged;
    }

    @Override
    public void setCodeChanged(boolean codeChanged) {
        m_bCodeChanged = codeChanged;
    }

    @Override
    public boolean getPropagateBreak() {
        return m_bPropagateBreak;
    }

    @Override
    public void setPropagateBreak(boolean propagateBreak) {
        m_bPropagateBreak = propagateBreak;
    }

    @Override
    public int getState() {
        return m_state;
    }

    @Override
    public void setState(int state) {
        m_state = state;
    }

    public XoneScriptingContext getContext() {
        return m_scriptContext;
    }
    public void setContext(XoneScriptingContext oContext) {
        m_scriptContext = oContext;
    }

    public VbsBlock getCurrentBlock() {
        return m_currentBlock;
    }

    public void setCurrentBlock(VbsBlock currentBlock) {
        m_currentBlock = currentBlock;
    }

    @Override
    public int getCurrentCodeLine(){ return m_currentLine; }
    @Override
    public void setCurrentCodeLine(int Line){ m_currentLine = Line; }

    @Override
    public String getCurrentModuleName(){ return m_currentModule.toString(); }
    @Override
    public void setCurrentModuleName(CharSequence moduleName){
        // The previous module is pushed only when it is non-empty and different, so re-entering
        // the same module or starting from none adds nothing. For example, setting A, then B, then
        // B leaves the stack as [A] with B current.
        if(!TextUtils.isEmpty(m_currentModule) && !m_currentModule.equals(moduleName))
            _modulesName.push(m_currentModule);

        m_currentModule = moduleName; }
    @Override
    public void popCurrentModuleName(){
        if(_modulesName.size() > 0)
            m_currentModule = _modulesName.pop();
        else {
            m_currentModule = "";
            m_currentLine = 0;
        }
    }

    public int getContextLanguageType() {
        return m_contextLanguageType;
    }

    public void setContextLanguageType(int contextLanguageType) {
        m_contextLanguageType = contextLanguageType;
    }
}
