/*
 * Checked exception, so callers must catch or declare it.
 */
package com.pelvera.android.framework.exceptions;

public class WebViewException extends Exception
{
	public WebViewException(CharSequence strMessage)
	{
		super(strMessage.toString());
	}
}
