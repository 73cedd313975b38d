/*
 * Implements Rhino's DebugFrame with every callback left empty, so a frame of this type ignores
 * function entry and exit, thrown exceptions, debugger statements and line changes.
 */
package com.pelvera.android.javascript.debugguer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;

public class LogcatDebugFrame implements DebugFrame {
    @Override
    public void onEnter(Context context, Scriptable activation, Scriptable thisObj, Object[] args) {

    }

    @Override
    public void onExit(Context context, boolean byThrow, Object resultOrException) {

    }

    @Override
    public void onExceptionThrown(Context context, Throwable ex) {

    }

    @Override
    public void onDebuggerStatement(Context context) {

    }

    @Override
    public void onLineChange(Context context, int lineNumber) {

    }
}
