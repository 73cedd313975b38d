/*
 * Unchecked exception that wraps a cause or holds a plain message.
 */
package com.pelvera.android.framework.exceptions;

public class LoadMappingsException extends RuntimeException
{
	public LoadMappingsException(Throwable t)
	{
		super(t);
	}

	public LoadMappingsException(String strError)
	{
		super(strError);
	}
}
