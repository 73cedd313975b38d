/*
 * Unchecked exception whose CharSequence message is converted to a String for RuntimeException.
 */
package com.pelvera.android.framework.exceptions;

import androidx.annotation.NonNull;

public class DatabaseNotFoundException extends RuntimeException
{
	public DatabaseNotFoundException(@NonNull CharSequence strError)
	{
		super(strError.toString());
	}
}
