/*
 * Unchecked exception the plugin loader throws when APK signatures are missing, do not match, or
 * cannot be checked.
 */
package com.pelvera.android.script.exceptions;

public class SignatureException extends RuntimeException
{
	public SignatureException(String sMessage)
	{
		super(sMessage);
	}
	public SignatureException(String sMessage, Throwable cause)
	{
		super(sMessage, cause);
	}

}
