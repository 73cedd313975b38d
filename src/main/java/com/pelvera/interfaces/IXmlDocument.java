/*
 * Builds an XML document from a named InputStream through Deserialize, which returns an int and
 * may throw pull-parser, I/O, parser configuration or SAX errors. The document also gives its root
 * node and creates nodes under a given parent.
 */
package com.pelvera.interfaces;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public interface IXmlDocument
{
// Methods
int Deserialize(Context objParent, String strName, InputStream inStream, boolean blnRaiseChange) throws XmlPullParserException, IOException, ParserConfigurationException, SAXException;
/**
 * createNode takes the parent node and the new node's name.
 */
IXmlNode createNode(IXmlNode objDomNode, String strNodeName);

	// Properties
	IXmlNode getRootNode();

}
