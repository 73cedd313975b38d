/*
 * Unchecked exception that carries only a message string supplied by the caller.
 */
package com.pelvera.android.script.exceptions;

public class PropertyNotFoundException extends RuntimeException
{
	public PropertyNotFoundException(String sMessage)
	{
		super(sMessage);
	}

}
