/*
 * A XoneGenericException subtype built only from an integer code and a message.
 */
package com.pelvera.exceptions;

public class XoneFailWithMessageException extends XoneGenericException {


    public XoneFailWithMessageException(int code, String message) {
        super(code, message);
    }
}
