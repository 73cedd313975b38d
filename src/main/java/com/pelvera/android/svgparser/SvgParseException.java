/*
 * Unchecked wrapper for SVG parse failures, optionally keeping the cause.
 */
package com.pelvera.android.svgparser;

public class SvgParseException extends RuntimeException
{

	SvgParseException(String message)
	{
		super(message);
	}

	SvgParseException(String message, Exception cause)
	{
		super(message, cause);
	}

}
