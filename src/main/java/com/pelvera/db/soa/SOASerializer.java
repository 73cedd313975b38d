/*
 * Converts application data objects into ksoap2 SoapObject trees and XML strings. getSOAObject
 * walks the owner collection's properties in order. Plain values become typed properties through
 * addPropertyToSoapObject. Properties whose "type" attribute is "Z" open a contents collection,
 * which is added as one array, flattened, or appended child by child depending on the "serialize"
 * attribute, recursing into getSOAObject for nested items. getSOAObjectList and getSOAArray wrap
 * whole collections, and getObjecttoString writes one object's body to a string. The public
 * methods print and swallow exceptions, returning null or an empty string.
 */
package com.pelvera.db.soa;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.StringWriter;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import xone.utils.StringUtils;

public class SOASerializer {

	/**
	 * Per-property attribute read in getSOAObject; it is parsed with false as the fallback.
	 */
	public static final String PROP_ATTR_REMOVE_NAMESPACE = "remove-namespace";

	public static SoapObject getSOAObject(IXoneObject xoneObject, String URL_NameSpace) {
		if (xoneObject == null) {
			return null;
		}

		try {
			IXoneCollection IXoneCollection = xoneObject.getOwnerCollection();
			// The element is named after the owner collection's object name, and that collection's
			// property list, not the object itself, decides which children are written and in what
			// order.
			SoapObject soObj = new SoapObject(URL_NameSpace, IXoneCollection.getObjectName());
			String tmpContentType;
			Boolean removeNamespace;
			String tmpName;
			String namespace = URL_NameSpace;
			String serializeAttrib;
			for(int i = 0, size = IXoneCollection.getPropertyCount();i < size;i++) {
				tmpName = xoneObject.getOwnerCollection().PropertyName(i);
				tmpContentType = xoneObject.FieldPropertyValue(tmpName, "type");
				removeNamespace = xone.utils.StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(tmpName, PROP_ATTR_REMOVE_NAMESPACE), false);

				// Once a property asks to drop the namespace, the following ones use an empty one too
				if (removeNamespace) {
					namespace = "";
				}

				if ("Z".equals(tmpContentType)) {
					IXoneCollection contentCollection = xoneObject.Contents(xoneObject.FieldPropertyValue(tmpName, "contents"));
					serializeAttrib = xoneObject.FieldPropertyValue(tmpName, "serialize");
					// Without a serialize attribute the whole collection goes in as one Vector
					// property named after this property; that Vector is null when the collection
					// is null.
					if (TextUtils.isEmpty(serializeAttrib)) {
						addPropertyToSoapObject(soObj, getSOAArray(contentCollection, namespace, tmpName), tmpName, removeNamespace);
					} else {
						// Serialize values other than "no-hierarchy" and "parent-not-included" add
						// nothing for this property.
						if (serializeAttrib.compareTo("no-hierarchy") == 0)
						{
							addNoHierarchyContent(soObj, contentCollection, namespace, removeNamespace);
						}
						else if (serializeAttrib.compareTo("parent-not-included") == 0)
						{
							addParentNotIncludedContent(soObj, contentCollection, tmpName, namespace, removeNamespace);
						}
					}
				}else {
					addPropertyToSoapObject(soObj, xoneObject.get(tmpName), tmpName, removeNamespace);
				}
			}
			return soObj;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private static void addPropertyToSoapObject(SoapObject soObj, Object value, String name, boolean removeNamespace) throws Exception {
		PropertyInfo pi = new PropertyInfo();
		pi.setName(name);

		if (removeNamespace)
			pi.setNamespace(null);
		else
			pi.setNamespace(soObj.getNamespace());

		// Null values get OBJECT_CLASS, so the PropertyInfo always carries a type.
		pi.setType(value == null ? PropertyInfo.OBJECT_CLASS : value.getClass());
		soObj.addProperty(pi, value);
	}

	private static void addParentNotIncludedContent(SoapObject soObj, IXoneCollection mContentCollection, String parentName, String namespace, boolean removeNamespace) throws Exception
	{
		if (mContentCollection == null)
		{
			throw new NullPointerException("mContentCollection == null");
		}

		String contentName = parentName;
		SoapObject contentSoObj;
		for(int i = 0; i < mContentCollection.getCount(); i++)
		{
			// Each child is serialized recursively and added under the parent property's name, so
			// three items give three sibling elements with that name and no wrapping element.
			contentSoObj = getSOAObject(mContentCollection.get(i), namespace);
			addPropertyToSoapObject(soObj, contentSoObj, contentName, removeNamespace);
		}
	}

	private static void addNoHierarchyContent(SoapObject soObj, IXoneCollection mContentCollection, String namespace, boolean removeNamespace) throws Exception
	{
		if (mContentCollection == null)
		{
			throw new NullPointerException("mContentCollection == null");
		}

		// Only the content collection's first property is used; each item contributes its value
		// for it directly on the parent.
		String contentName = mContentCollection.PropertyName(0);
		long count = mContentCollection.getCount();
		for(int i = 0; i < count; i++)
		{
			addPropertyToSoapObject(soObj, mContentCollection.get(i).get(contentName), contentName, removeNamespace);
			// After each value an empty SoapObject with the same name is also appended, so n items
			// add 2n properties.
			soObj.addProperty(contentName, new SoapObject(namespace, contentName));
		}
	}

	public static SoapObject getSOAObjectList(IXoneCollection xoneObjectList, String URL_NameSpace, String tableName) {
		if (xoneObjectList == null) {
			return null;
		}

		try {
			SoapObject soobj = new SoapObject(URL_NameSpace, tableName);
			for (int i = 0; i < xoneObjectList.getCount(); i++) {
				// Each item becomes a child named tableName inside a container also named
				// tableName; an item that fails to convert adds null.
				soobj.addProperty(tableName, getSOAObject(xoneObjectList.get(i),
						URL_NameSpace));
			}

			return soobj;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static Vector<Object> getSOAArray(IXoneCollection xoneObjectList, String URL_NameSpace, String tableName) {
		if (xoneObjectList == null) {
			return null;
		}

		try {
			Vector<Object> soobjVect = new Vector<Object>();
			int propertyCount = xoneObjectList.getPropertyCount();
			for (int i = 0; i < xoneObjectList.getCount(); i++) {
				// With exactly one property the items are stored as the raw objects rather than
				// converted.
				if(propertyCount == 1)
				{
					soobjVect.add(xoneObjectList.get(i));
				}
				else
				{
					soobjVect.add(getSOAObject(xoneObjectList.get(i), URL_NameSpace));
				}
			}

			return soobjVect;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static String getObjecttoString(IXoneObject object, String URL_NameSpace) {
		SoapObject soObj = getSOAObject(object, URL_NameSpace);
		if(soObj == null)
		{
			return "";
		}

		// The envelope is used only for its serialization rules: writeObjectBody writes the
		// object's content without any envelope element, and no document start is written.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		try {
			XmlPullParserFactory objParser =XmlPullParserFactory.newInstance();
            XmlSerializer serializer = objParser.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			envelope.writeObjectBody(serializer, soObj);
			serializer.flush();

			return writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
