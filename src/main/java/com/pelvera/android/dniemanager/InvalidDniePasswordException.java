/*
 * Unchecked exception that onInvalidPassword stores and throws when the PIN is wrong.
 */
package com.pelvera.android.dniemanager;

public class InvalidDniePasswordException extends RuntimeException {
    public InvalidDniePasswordException(String sExceptionMsg) {
        super(sExceptionMsg);
    }
}
