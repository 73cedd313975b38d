/*
 * Contract for worker threads that callers poll for completion, a result buffer and a captured
 * exception.
 */
package com.pelvera.db.soa;

public abstract class BaseThread extends Thread {
	public BaseThread(String threadName) {
		super(threadName);
	}

	public abstract boolean isFinish();

	public abstract Object getBuffer();

	public abstract Exception clearLastException();
}
