/*
 * Unchecked exception that pairs an integer code with a message, a cause or both; getCode returns
 * the code given to whichever constructor ran.
 */
package com.pelvera.exceptions;

public class XoneGenericException extends RuntimeException {
    protected int m_nCode;

    public XoneGenericException(int nCode, Throwable cause) {
        super(cause);
        m_nCode=nCode;
    }

    public XoneGenericException(int nCode, Throwable cause, String message) {
        super(message, cause);
        m_nCode=nCode;
    }

    public XoneGenericException(int nCode, String message) {
        super(message);
        m_nCode=nCode;
    }

    public int getCode() {
        return m_nCode;
    }
}
