/*
 * Attribute set backed by an insertion-ordered map from local name to value, built from SAX
 * Attributes and parceled through ParcelableUtils. Indexes follow insertion order, so each index
 * lookup walks the key set and costs time linear in the attribute count. Namespace URIs are
 * dropped, and every type is reported as "string". Unlike SAX Attributes, values here can be set,
 * deleted and cleared.
 */
package com.pelvera.sax;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.android.utils.ParcelableUtils;
import com.pelvera.interfaces.IXoneAttributes;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;

public class XoneAttributesImpl implements IXoneAttributes
{
	private LinkedHashMap<String, String> _attrs;

	public XoneAttributesImpl() {
		this((Attributes)null);
	}

	public XoneAttributesImpl(Attributes attrs)
	{
		_attrs = new LinkedHashMap<String, String>();
		if (attrs!=null)
		{
			int nCount = attrs.getLength();
			if (nCount>0)
			{
				// If a local name repeats, the entry keeps its first position but takes the later
				// value, as LinkedHashMap.put does.
				for(int k=0;k<nCount;k++)
					_attrs.put(attrs.getLocalName(k),attrs.getValue(k));
			}
		}
	}

	@Override
	public int getLength() {
		return _attrs.size();
	}

	@Override
	public String getQName(int index) {
		// Prefixes are not kept, so the qualified name is the same as the local name.
		return getLocalName(index);
	}

	@Override
	public String getURI(int index) {
		return "";
	}

	@Override
	public String getType(int index) {
		return "string";
	}

	@Override
	public String getLocalName(int index) {
		// Walks the keys in insertion order; a negative or out-of-range index returns the empty
		// string.
		int nPos = 0;
		for(String key : _attrs.keySet())
		{
			if (nPos == index)
				return key;
			nPos++;
		}
		return "";
	}

	@Override
	public String getValue(int index) {
		// An index out of range turns into an empty-name lookup, which normally yields null.
		return _attrs.get(getLocalName(index));
	}


	@Override
	public int getIndex(String uri, String localName) {
		int nPos = 0;
		for(String key : _attrs.keySet())
		{
			// Matching ignores case and the uri argument, and the first match in insertion order
			// wins; for example, getIndex("NAME") finds "name".
			if (key.equalsIgnoreCase(localName))
				return nPos;
			nPos++;
		}
		return -1;
	}



	@Override
	public int getIndex(String name) {
		return getIndex(null, name);
	}



	@Override
	public String getValue(String uri, String localName) {
		return getValue(getIndex(uri,localName));
	}



	@Override
	public String getValue(String sName) {
		return getValue(getIndex(sName));
	}

	@Override
	public String getType(String sName) {
		return "string";
	}

	@Override
	public String getType(String sLocalName, String expanded_name) {
		return "string";
	}


	
	/**
	 * Returns the attribute names.
	 */
	public Collection<String> getAttrsNames()
	{
		// Returns the live key set, so removing a name from it also removes that attribute.
		if(_attrs!=null)
			return _attrs.keySet();
		
		return null;
	}

	@Override
	public void setValue(String sAttrName, String sAttrValue) {
		if (_attrs==null)
			_attrs = new LinkedHashMap<String, String>();
		_attrs.put(sAttrName,sAttrValue);
	}
	
	@Override
	public void clearAll()
	{
		if (_attrs==null)
			_attrs = new LinkedHashMap<String, String>();
		_attrs.clear();
	}
	
	@Override
	public void deleteAttribute(String sAttrName)
	{
		if (_attrs==null)
			_attrs = new LinkedHashMap<String, String>();
		_attrs.remove(sAttrName);
	}

	public XoneAttributesImpl(Parcel in)
	{
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in)
	{
	
		// Reads back the string map in the format that writeToParcel writes through
		// ParcelableUtils.
		_attrs=(LinkedHashMap<String, String>)ParcelableUtils.readStringMap(in, new LinkedHashMap<String, String>());
	
	}

	@Override
	public int describeContents() {

		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		ParcelableUtils.writeStringMap(dest, _attrs);
	}

	public static final Parcelable.Creator<XoneAttributesImpl> CREATOR = new Parcelable.Creator<XoneAttributesImpl>() {
	    @Override
	    public XoneAttributesImpl createFromParcel(Parcel in) {
	    	return new XoneAttributesImpl(in);
	    }
	    @Override
	    public XoneAttributesImpl[] newArray(int size) {
	        return new XoneAttributesImpl[size];
	    }
	};
	
}
