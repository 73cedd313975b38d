/*
 * Contract for a user interface that receives updated source text and interrupt notices with a
 * stack frame, and that can report on and dispatch its own event thread's events.
 */
package com.pelvera.android.javascript.interfaces;

import com.pelvera.android.javascript.debugguer.Dim;

public interface GuiCallback {
    void updateSourceText(Dim.SourceInfo sourceInfo);

    void enterInterrupt(Dim.StackFrame stackFrame, String threadTitle, String alertMessage);

    boolean isGuiEventThread();

    void dispatchNextGuiEvent() throws InterruptedException;
}
