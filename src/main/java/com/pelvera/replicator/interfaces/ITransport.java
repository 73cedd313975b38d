/*
 * Transport that starts, stops and sends command strings with data, returning an RplCommand.
 */
package com.pelvera.replicator.interfaces;

import com.pelvera.replicator.protocol.RplCommand;

public interface ITransport {
	RplCommand transferData(String[] cmd,byte[] data,int timeout);
	void start();
	void stop();
}
