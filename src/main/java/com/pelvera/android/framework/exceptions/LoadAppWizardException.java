/*
 * Unchecked exception that either wraps a cause or carries a plain message.
 */
package com.pelvera.android.framework.exceptions;

public class LoadAppWizardException extends RuntimeException
{
	public LoadAppWizardException(Throwable t)
	{
		super(t);
	}

	public LoadAppWizardException(String strError)
	{
		super(strError);
	}
}
