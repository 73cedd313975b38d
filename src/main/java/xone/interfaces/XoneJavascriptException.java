/*
 * Script exception that adds a flag, fixed at construction and read through isFailWithMessage.
 * Code and line handling are inherited unchanged from XoneScriptException.
 */
package xone.interfaces;

public class XoneJavascriptException extends XoneScriptException {

	private static final long serialVersionUID = -3254219710716312973L;

    boolean bIsFailWithMessage;

	public XoneJavascriptException (String szMessage, int iCode, int iLine, boolean bPassedFailWithMessage) {
		super (szMessage, iCode, iLine);
		bIsFailWithMessage = bPassedFailWithMessage;
	}

	public boolean isFailWithMessage () {
	    return bIsFailWithMessage;
    }
}
