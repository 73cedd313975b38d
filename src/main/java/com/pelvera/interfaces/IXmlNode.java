/*
 * Models one XML node as a Parcelable tree element: path queries with optional name, value or
 * parent filters, parent and child navigation, structural edits, text and attribute access, and a
 * link back to its document.
 */
package com.pelvera.interfaces;

import android.os.Parcelable;

import java.util.ArrayList;

public interface IXmlNode  extends  Parcelable
{
// Methods
IXmlNodeList SelectNodes(String strPath);
IXmlNodeList SelectNodes(String strPath, String strNodeName);
IXmlNodeList SelectNodes(String strPath, String strNodeName, String strNodeValue);
/**
 * The boolean chooses whether the parent name takes part in the match.
 */
IXmlNodeList SelectNodes(String strPath, String strParentName, String strNodeName, boolean blnParentCompare);
IXmlNode getParentNode();
void setParentNode(IXmlNode objDomNode);
/**
 * Redeclares clone as public with an IXmlNode result, so callers need no cast.
 */
IXmlNode clone();
boolean hasChildNodes();
ArrayList<String> getEvents();
boolean Remove(IXmlNode objDomNode);
void InsertAfter(IXmlNode objDomNode, IXmlNode objTargetNode);
void InsertBefore(IXmlNode objDomNode, IXmlNode objTargetNode);
IXmlNode SelectSingleNode(String strPath);
IXmlNode SelectSingleNode(String strPath, String strNodeName, String strNodeValue);
/**
 * Unlike the other SelectSingleNode overloads, this one takes a flag for deep search.
 */
IXmlNode SelectSingleNode(String strPath, String strNodeName, boolean blnDeepSearch);
void replaceChild(IXmlNode objNewChild, IXmlNode objTargetNode);
void deleteAttribute(String strName);
boolean getBooleanText(boolean blnDefaultValue);
String getAttrValue(String strName);
void setAttrValue(String strName, String strValue);
void setText(String strValue);
boolean attrExists(String strName);
/**
 * getAttributes and getAttrs both return IXoneAttributes.
 */
IXoneAttributes getAttributes();
void addFastChild(IXmlNode objParent, String strITagName, String strValue, String strType);
void addChild(IXmlNode objParent, String strTagName, String strValue, String strType);

// Properties
String getText();
/**
 * Children come both as an ArrayList and, through getChildNodes, as an IXmlNodeList.
 */
ArrayList<IXmlNode> getChildren();
IXmlNodeList getChildNodes();
String getName();
IXoneAttributes getAttrs();
void setAttrs(IXoneAttributes objIXoneAttributes);
IXmlDocument getDocument();
}
