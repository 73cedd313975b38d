/*
 * Holds a field name together with its data object; both are set only in the constructor and read
 * back through the getters.
 */
package xone.runtime.viewmodel;

import com.pelvera.interfaces.IXoneObject;

public class DataObjectHolder {
	private String sFieldName;
	private IXoneObject dataObject;

	public DataObjectHolder(String aFieldName, IXoneObject aDataObject)
	{
		sFieldName = aFieldName;
		dataObject = aDataObject;
	}

	public String getFieldName()
	{
		return sFieldName;
	}
	public IXoneObject getDataObject()
	{
		return dataObject;
	}
}
