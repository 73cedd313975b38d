/*
 * XoneGenericException subtype for validation failures; the error number and description go
 * straight to the base class.
 */
package xone.runtime.core;

import com.pelvera.exceptions.XoneGenericException;

public class XoneValidationException extends XoneGenericException {
	
	private static final long serialVersionUID = 1L;

	public XoneValidationException(int nNumber, String strDescription) {
		super(nNumber, strDescription);
	}

}
