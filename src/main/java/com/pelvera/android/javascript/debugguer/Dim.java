package com.pelvera.android.javascript.debugguer;

import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeCall;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableObject;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * Script debugger over Rhino's debug hooks. Once attached to a context factory, every new context
 * reports its compiled scripts and function calls here; a line with a breakpoint, a pending step
 * or a debugger statement stops the script thread, tells the GUI callback where it stopped, and
 * waits there (running eval requests for other threads) until setReturnValue lets it go on.
 */
public class Dim {

    public static final int STEP_OVER = 0;
    public static final int STEP_INTO = 1;
    public static final int STEP_OUT = 2;
    public static final int GO = 3;

    private final DimListener listener = new DimListener();
    /**
     * Sources by compiled script or function; weak keys, so scripts run once can be collected.
     */
    private final Map<DebuggableScript, SourceInfo> mapSources =
            Collections.synchronizedMap(new WeakHashMap<DebuggableScript, SourceInfo>());
    private final Object monitor = new Object();
    private volatile GuiCallback callback;
    private ContextFactory contextFactory;
    /**
     * -1 means no resume command yet; a stopped thread waits while it stays -1.
     */
    private volatile int returnValue = -1;
    private ContextData interruptedContextData;
    private Thread interruptedThread;
    private int frameIndex;
    private String evalRequest;
    private StackFrame evalFrame;
    private String evalResult;

    /**
     * The app is not needed by the debugger itself.
     */
    public Dim(IXoneAndroidApp app) {
    }

    public void setGuiCallback(GuiCallback callback) {
        this.callback = callback;
    }

    public GuiCallback getGuiCallback() {
        return callback;
    }

    /**
     * Only contexts the factory creates from now on are debugged.
     */
    public void attachTo(ContextFactory factory) {
        contextFactory = factory;
        factory.addListener(listener);
    }

    /**
     * Stops debugging new contexts and lets a stopped script run on.
     */
    public void dispose() {
        if (contextFactory != null)
            contextFactory.removeListener(listener);
        // Releases a thread stopped in interrupted, which then runs on with no step pending.
        setReturnValue(GO);
        mapSources.clear();
    }

    /**
     * Resumes the stopped script with one of STEP_OVER, STEP_INTO, STEP_OUT or GO.
     */
    public void setReturnValue(int nReturnValue) {
        synchronized (monitor) {
            returnValue = nReturnValue;
            monitor.notifyAll();
        }
    }

    /**
     * Selects the frame eval runs in: 0 is the innermost frame of the stopped thread.
     */
    public void contextSwitch(int nFrameIndex) {
        frameIndex = nFrameIndex;
    }

    /**
     * Evaluates the expression in the selected frame of the stopped script, on the script's own
     * thread, and returns the result as text ("undefined" when nothing is stopped).
     */
    public String eval(String sExpression) {
        synchronized (monitor) {
            if (interruptedContextData == null || frameIndex >= interruptedContextData.frames.size())
                return "undefined";

            final StackFrame frame = interruptedContextData.getFrame(frameIndex);
            // On the stopped thread itself (the GUI thread case) the expression runs directly.
            // Otherwise it is handed to the stopped thread, since a Rhino Context belongs to the
            // thread that entered it.
            if (Thread.currentThread() == interruptedThread)
                return doEval(Context.getCurrentContext(), frame, sExpression);

            evalRequest = sExpression;
            evalFrame = frame;
            monitor.notifyAll();
            try {
                // Waits until the stopped thread has answered or has resumed.
                while (evalRequest != null && interruptedThread != null)
                    monitor.wait();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            return evalResult;
        }
    }

    /**
     * Own ids of a script object plus __proto__ and __parent__ when it has them; none for anything
     * else.
     */
    public Object[] getObjectIds(Object object) {
        if (!(object instanceof Scriptable))
            return ScriptRuntime.emptyArgs;

        // Rhino calls need a context entered on this thread. The exit in finally pairs with this
        // enter.
        contextFactory.enterContext();
        try {
            final Scriptable scriptable = (Scriptable) object;
            Object[] ids = scriptable instanceof DebuggableObject ?
                    ((DebuggableObject) scriptable).getAllIds() : scriptable.getIds();
            // The extra 2 leave room for __proto__ and __parent__.
            final ArrayList<Object> lstIds = new ArrayList<>(ids.length + 2);
            Collections.addAll(lstIds, ids);
            if (scriptable.getPrototype() != null)
                lstIds.add("__proto__");
            if (scriptable.getParentScope() != null)
                lstIds.add("__parent__");
            return lstIds.toArray();
        } finally {
            Context.exit();
        }
    }

    /**
     * The id is a property name or an Integer index; a missing property gives undefined.
     */
    public Object getObjectProperty(Object object, Object id) {
        contextFactory.enterContext();
        try {
            final Scriptable scriptable = (Scriptable) object;
            final Object result;
            if ("__proto__".equals(id))
                result = scriptable.getPrototype();
            else if ("__parent__".equals(id))
                result = scriptable.getParentScope();
            else if (id instanceof String)
                result = ScriptableObject.getProperty(scriptable, (String) id);
            else
                result = ScriptableObject.getProperty(scriptable, ((Integer) id).intValue());

            return result == Scriptable.NOT_FOUND ? Undefined.instance : result;
        } finally {
            Context.exit();
        }
    }

    public String objectToString(Object object) {
        if (object == Undefined.instance)
            return "undefined";
        if (object == null)
            return "null";
        // An activation object has no prototype to convert it with
        if (object instanceof NativeCall)
            return "[object Call]";

        contextFactory.enterContext();
        try {
            return Context.toString(object);
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs on the stopped script thread. Only one thread is stopped at a time; others wait here.
     */
    private void interrupted(Context cx, StackFrame frame) {
        // The volatile field is read once so it cannot turn null between the check and its use.
        final GuiCallback guiCallback = callback;
        if (guiCallback == null)
            return;

        final ContextData contextData = frame.contextData;
        final boolean bGuiThread = guiCallback.isGuiEventThread();
        int nReturnValue = -1;
        synchronized (monitor) {
            // A script run from a GUI event while this thread is already stopped cannot stop again
            if (interruptedThread == Thread.currentThread())
                return;
        }
        try {
            synchronized (monitor) {
                // Another thread is already stopped; wait until it has resumed.
                while (interruptedThread != null)
                    monitor.wait();

                interruptedContextData = contextData;
                interruptedThread = Thread.currentThread();
                // Each stop starts at the innermost frame, with no pending eval and no resume
                // command.
                frameIndex = 0;
                evalRequest = null;
                returnValue = -1;
                // The callback runs while the monitor is held. A setReturnValue or eval from
                // another thread blocks until this thread starts waiting.
                guiCallback.enterInterrupt(frame, interruptedThread.toString(), null);

                // Off the GUI thread, every wake-up first serves a pending eval, and the loop ends
                // once a resume command is set.
                while (!bGuiThread && returnValue == -1) {
                    monitor.wait();
                    if (evalRequest != null) {
                        evalResult = doEval(cx, evalFrame, evalRequest);
                        evalRequest = null;
                        monitor.notifyAll();
                    }
                }
            }
            // On the GUI thread the GUI keeps running, and evaluates and resumes from its events
            while (returnValue == -1)
                guiCallback.dispatchNextGuiEvent();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (monitor) {
                // Read under the monitor. If the wait was interrupted, this can still be -1, and
                // then no step is set and the script runs on as with GO.
                nReturnValue = returnValue;
                interruptedContextData = null;
                interruptedThread = null;
                monitor.notifyAll();
            }
        }

        // GO and -1 leave no step pending, so only breakpoints and debugger statements stop again.
        switch (nReturnValue) {
            case STEP_OVER:
                contextData.breakNextLine = true;
                // For example, STEP_OVER at depth 3 sets the limit to 3, so the next line at depth
                // 3 or less stops but lines inside a called function (depth 4) do not. STEP_OUT at
                // depth 3 sets 2, which stops only after this frame returns.
                contextData.stopAtFrameDepth = contextData.frames.size();
                break;
            case STEP_INTO:
                contextData.breakNextLine = true;
                contextData.stopAtFrameDepth = -1;
                break;
            case STEP_OUT:
                contextData.breakNextLine = true;
                contextData.stopAtFrameDepth = contextData.frames.size() - 1;
                break;
        }
    }

    /**
     * The expression is compiled without debug hooks, so it cannot stop in the debugger itself.
     * An error gives its message as the result.
     */
    private static String doEval(Context cx, StackFrame frame, String sExpression) {
        final Debugger debugger = cx.getDebugger();
        final Object contextData = cx.getDebuggerContextData();
        // The debugger is detached for the expression and restored in finally, so hooks come back
        // even when the expression throws.
        cx.setDebugger(null, null);
        cx.setGeneratingDebug(false);
        String sResult;
        try {
            final Callable script = (Callable) cx.compileString(sExpression, "", 0, null);
            final Object result = script.call(cx, frame.scope, frame.thisObj, ScriptRuntime.emptyArgs);
            // An undefined result shows as empty text. An exception without a message gives
            // "null".
            sResult = result == Undefined.instance ? "" : ScriptRuntime.toString(result);
        } catch (Exception ex) {
            sResult = ex.getMessage();
        } finally {
            cx.setGeneratingDebug(true);
            cx.setDebugger(debugger, contextData);
        }
        return sResult == null ? "null" : sResult;
    }

    /**
     * Per context: the frames entered and not yet left, and the pending step.
     */
    private static class ContextData {
        private final ArrayList<StackFrame> frames = new ArrayList<>();
        private boolean breakNextLine;
        private int stopAtFrameDepth = -1;

        private StackFrame getFrame(int nIndex) {
            // Index 0 is the last frame added, the innermost one. For example, with 3 frames,
            // index 0 reads frames.get(2) and index 2 reads frames.get(0).
            return frames.get(frames.size() - nIndex - 1);
        }
    }

    private class DimListener implements ContextFactory.Listener, Debugger {

        @Override
        public void contextCreated(Context cx) {
            // Each context gets its own ContextData, so frames and pending steps never mix between
            // contexts.
            cx.setDebugger(this, new ContextData());
            cx.setGeneratingDebug(true);
        }

        @Override
        public void contextReleased(Context cx) {
        }

        /**
         * Rhino reports each function as well; the top-level script registers them all with its
         * source, and the callback then sets that source's breakpoints.
         */
        @Override
        public void handleCompilationDone(Context cx, DebuggableScript fnOrScript, String source) {
            // Nested functions are registered by registerScript below, under the same SourceInfo
            // as their top-level script.
            if (!fnOrScript.isTopLevel())
                return;

            final SourceInfo sourceInfo = new SourceInfo(fnOrScript.getSourceName(), source);
            registerScript(fnOrScript, sourceInfo);

            final GuiCallback guiCallback = callback;
            if (guiCallback != null)
                guiCallback.updateSourceText(sourceInfo);
        }

        private void registerScript(DebuggableScript fnOrScript, SourceInfo sourceInfo) {
            mapSources.put(fnOrScript, sourceInfo);
            for (int i = 0; i < fnOrScript.getFunctionCount(); i++)
                registerScript(fnOrScript.getFunction(i), sourceInfo);
        }

        /**
         * Code compiled without the debugger (an unknown source) runs without a frame.
         */
        @Override
        public DebugFrame getFrame(Context cx, DebuggableScript fnOrScript) {
            final SourceInfo sourceInfo = mapSources.get(fnOrScript);
            if (sourceInfo == null)
                return null;

            return new StackFrame(Dim.this, (ContextData) cx.getDebuggerContextData(), fnOrScript, sourceInfo);
        }
    }

    /**
     * The source text of one compiled script and its breakpoints by line (from 1).
     */
    public static class SourceInfo {
        private final String url;
        private final String[] lines;
        private final boolean[] breakpoints;

        private SourceInfo(String url, String source) {
            this.url = url;
            // The limit -1 keeps trailing empty lines, so "a\nb\n" gives 3 lines. The breakpoint
            // array has one extra slot so it is indexed by line number, and slot 0 is unused.
            this.lines = source.split("\r\n|\r|\n", -1);
            this.breakpoints = new boolean[lines.length + 1];
        }

        public String url() {
            return url;
        }

        /**
         * A line outside the source gives an empty text.
         */
        public String getLineSource(int nLine) {
            return nLine > 0 && nLine <= lines.length ? lines[nLine - 1] : "";
        }

        /**
         * A line outside the source is ignored.
         */
        public void breakpoint(int nLine, boolean bValue) {
            if (nLine > 0 && nLine < breakpoints.length)
                breakpoints[nLine] = bValue;
        }

        public void removeAllBreakpoints() {
            Arrays.fill(breakpoints, false);
        }

        private boolean hasBreakpoint(int nLine) {
            return nLine > 0 && nLine < breakpoints.length && breakpoints[nLine];
        }
    }

    /**
     * One call of a script or function, from onEnter to onExit.
     */
    public static class StackFrame implements DebugFrame {
        final Dim dim;
        private final ContextData contextData;
        private final DebuggableScript fnOrScript;
        private final SourceInfo sourceInfo;
        private Scriptable scope;
        private Scriptable thisObj;
        private int lineNumber;

        private StackFrame(Dim dim, ContextData contextData, DebuggableScript fnOrScript, SourceInfo sourceInfo) {
            this.dim = dim;
            this.contextData = contextData;
            this.fnOrScript = fnOrScript;
            this.sourceInfo = sourceInfo;
        }

        @Override
        public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
            // Frames are added in onEnter and removed from the end in onExit, which relies on
            // calls nesting.
            contextData.frames.add(this);
            this.scope = activation;
            this.thisObj = thisObj;
        }

        /**
         * Stops on a breakpoint, or on the next line of a step once the frame depth allows it.
         */
        @Override
        public void onLineChange(Context cx, int lineNumber) {
            this.lineNumber = lineNumber;
            // A breakpoint stops whatever step is pending. Any stop clears the pending step, and
            // the command returned from interrupted may set a new one.
            if (sourceInfo.hasBreakpoint(lineNumber) ||
                    (contextData.breakNextLine &&
                            (contextData.stopAtFrameDepth < 0 || contextData.frames.size() <= contextData.stopAtFrameDepth))) {
                contextData.breakNextLine = false;
                dim.interrupted(cx, this);
            }
        }

        @Override
        public void onExceptionThrown(Context cx, Throwable ex) {
        }

        @Override
        public void onDebuggerStatement(Context cx) {
            // A debugger statement stops regardless of breakpoints and pending steps.
            dim.interrupted(cx, this);
        }

        @Override
        public void onExit(Context cx, boolean byThrow, Object resultOrException) {
            contextData.frames.remove(contextData.frames.size() - 1);
        }

        public SourceInfo sourceInfo() {
            return sourceInfo;
        }

        /**
         * The activation object of a function, or the scope a top-level script runs in.
         */
        public Scriptable scope() {
            return scope;
        }

        public Scriptable thisObj() {
            return thisObj;
        }

        public String getUrl() {
            return sourceInfo.url();
        }

        public int getLineNumber() {
            return lineNumber;
        }

        /**
         * Empty for a top-level script or an anonymous function.
         */
        public String getFunctionName() {
            return fnOrScript.getFunctionName();
        }
    }
}
