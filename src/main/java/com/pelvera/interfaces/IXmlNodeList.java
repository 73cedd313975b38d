/*
 * An iterable, Parcelable list of XML nodes with indexed access, a count, adding, clearing and a
 * three-string existence check.
 */
package com.pelvera.interfaces;

import android.os.Parcelable;

public interface IXmlNodeList extends Iterable<IXmlNode>, Parcelable
{
	//Methods
	IXmlNode get(int index);
	int count();
	void addNode(IXmlNode node);
	void clear();
	boolean exist(String strNameAttr, String strAttr, String strNameCampo );
}
