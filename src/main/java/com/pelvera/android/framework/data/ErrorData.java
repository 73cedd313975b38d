/*
 * Carries an error either as an exception or as a message; each constructor sets one and leaves
 * the other null.
 */
package com.pelvera.android.framework.data;

public class ErrorData {
	private Exception exception;
	private String message;
	
	public ErrorData(Exception exception) {
		this.exception = exception;
		this.message = null;
	}
	
	public ErrorData(String message) {
		this.exception = null;
		this.message = message;
	}
	
	public Exception getException() {
		return this.exception;
	}
	
	public String getMessage() {
		return this.message;
	}
}
