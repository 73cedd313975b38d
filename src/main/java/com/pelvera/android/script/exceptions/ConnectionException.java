/*
 * Unchecked exception that holds a message, taken from any CharSequence through toString, and
 * optionally the failure that caused it.
 */
package com.pelvera.android.script.exceptions;

import androidx.annotation.NonNull;

public class ConnectionException extends RuntimeException
{
	public ConnectionException(@NonNull CharSequence sMessage, @NonNull Throwable cause)
	{
		super (sMessage.toString(), cause);
	}

	public ConnectionException(@NonNull CharSequence sMessage)
	{
		super (sMessage.toString());
	}

}
