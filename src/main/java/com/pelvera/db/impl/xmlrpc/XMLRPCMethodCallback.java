/*
 * Receives the value that a finished method call returned.
 */
package com.pelvera.db.impl.xmlrpc;

@SuppressWarnings("rawtypes")
public interface XMLRPCMethodCallback {
    @SuppressWarnings("unchecked")
	public void callFinished(Object returned);
}
