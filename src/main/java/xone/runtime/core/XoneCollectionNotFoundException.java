/*
 * Exception that carries a collection name besides the error code and text passed to
 * XoneGenericException. A null name is stored as an empty string, so getCollectionName never
 * returns null.
 */
package xone.runtime.core;

import com.pelvera.exceptions.XoneGenericException;

public class XoneCollectionNotFoundException extends XoneGenericException {

	private static final long serialVersionUID = -285794000695963666L;

	private String sCollectionName = null;
	
	public XoneCollectionNotFoundException(int errCode, String errText, String sName) {
		super(errCode, errText);
		setCollectionName(sName);
	}

	private void setCollectionName(String sName) {
		this.sCollectionName = (sName == null)? "" : sName;
	}
	
	public String getCollectionName() {
		return this.sCollectionName;
	}
}
