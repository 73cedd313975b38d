/*
 * Base for tasks whose run may throw; getResult returns null unless overridden.
 */
package com.pelvera.android.threading;

public abstract class RunnableWithException{
	public abstract void run() throws Exception;

	public <T> T getResult() {
		return null;
	}
}
