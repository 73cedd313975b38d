/*
 * Unchecked exception built from either a cause or a plain message.
 */
package com.pelvera.android.framework.exceptions;

public class LoadDatabaseException extends RuntimeException
{
	public LoadDatabaseException(Throwable t)
	{
		super(t);
	}

	public LoadDatabaseException(String strError)
	{
		super(strError);
	}
}
