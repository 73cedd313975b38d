/*
 * XoneGenericException subtype whose three constructors pass code, cause and message straight to
 * the matching parent constructor, so getCode returns that code.
 */
package com.pelvera.exceptions;

public class XoneScriptFailedException extends XoneGenericException {

    public XoneScriptFailedException(int nCode, Throwable cause) {
        super(nCode, cause);
    }

    public XoneScriptFailedException(int nCode, Throwable cause, String message) {
        super(nCode, cause, message);
    }

    public XoneScriptFailedException(int nCode, String message) {
        super(nCode, message);
    }

}
