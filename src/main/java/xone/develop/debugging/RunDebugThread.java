/*
 * Runs a debugging process's DebuggingThread method on its own thread named after TAG. It holds
 * the process only through a weak reference and logs an interrupt instead of propagating it.
 */
package xone.develop.debugging;

import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

import xone.interfaces.IDebuggingProcess;

public class RunDebugThread extends Thread {

    private static final String TAG = "VbsDebugThread";

    private final WeakReference<IDebuggingProcess>      m_weakReferenceProcess;

    public RunDebugThread (IDebuggingProcess debuggingProcess) {
        super (TAG);
        m_weakReferenceProcess = new WeakReference<> (debuggingProcess);
    }

    public void run () {
        final IDebuggingProcess ldp = m_weakReferenceProcess.get ();
        // If the process was collected before run began, there is nothing to drive, so the thread
        // simply ends.
        if (ldp == null)
            return;

        try {
            ldp.DebuggingThread();
        } catch (InterruptedException e) {
            Utils.DebugLog(TAG, "Stopping vbscript debug thread due to a interrupted exception");
        }
    }
}
