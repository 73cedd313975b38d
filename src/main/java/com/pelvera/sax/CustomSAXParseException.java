/*
 * SAX exception that carries the name of the parsed source with a wrapped SAXParseException, to
 * which it hands the message, public and system ids, line and column.
 */
package com.pelvera.sax;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class CustomSAXParseException extends SAXException {

	private final String sSource;
	private final SAXParseException mWrappedException;
	
	public CustomSAXParseException(String source, SAXParseException e) {
		// No message goes to the superclass; getMessage is overridden to return the wrapped
		// exception's message instead.
		super();
		
		sSource = source;
		mWrappedException = e;
	}
	@Override
	public String getMessage() {
		return mWrappedException.getMessage();
	}
	
	public String getSource() {
		return sSource;
	}
	
	public String getPublicId() {
		return mWrappedException.getPublicId();
	}
	
	public String getSystemId() {
		return mWrappedException.getSystemId();
	}
	
	public int getLineNumber() {
		return mWrappedException.getLineNumber();
	}
	
	public int getColumnNumber() {
		return mWrappedException.getColumnNumber();
	}
}
