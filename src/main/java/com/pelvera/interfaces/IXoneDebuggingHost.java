/*
 * Starts and stops debugging, and exchanges debugger commands as an int id with raw byte payloads.
 */
package com.pelvera.interfaces;

public interface IXoneDebuggingHost {
    public void StopDebugging();
    public void StartDebugging();

    public boolean SyncExecution();

    public byte[] ProcessDebuggingCommand(int commandId, byte[] params);
}
