/*
 * A message lookup that returns the given default text unchanged.
 */
package com.pelvera.replicator.batch;

public class LangModule {

	public String GetMessageText(String defaultMessage)
	{
		return defaultMessage;
	}
	
}
