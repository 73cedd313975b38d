/*
 * Debugger loop run by RunDebugThread, which may end by throwing InterruptedException.
 */
package xone.interfaces;

public interface IDebuggingProcess {

    void DebuggingThread () throws InterruptedException;

}
