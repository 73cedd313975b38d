/*
 * Exposes a DOM CDATA section to scripts by holding one wrapped section and forwarding every call
 * to it. Calls that yield text or other nodes hand back fresh XOneDOMText, XOneDOMNode,
 * XOneDOMNodeList, XOneDOMNamedNodeMap or XOneDOMDocument wrappers, so a script that walks the
 * tree from here keeps receiving wrapper types. Strings, numbers, booleans and user-data objects
 * come back exactly as the wrapped section returns them, and node arguments are passed on
 * unchanged.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMCDATASection implements CDATASection {
	/**
	 * The only state, set once in the constructor, so the wrapper stays bound to one section for
	 * its whole life; package access lets other classes in this package read it.
	 */
	final CDATASection cdataSection;
	
    /**
     * Stores the reference as given, with no copy and no null check, so a null argument only fails
     * when a method is first called.
     */
    public XOneDOMCDATASection(final CDATASection cdataSection) {
    	this.cdataSection = cdataSection;
    }
 
    @Override
    @ScriptAllowed
	public Text splitText(int offset) throws DOMException {
    	// The wrapped section keeps the data before offset and returns the new node holding the
    	// rest, which is wrapped as XOneDOMText; for "abcdef", splitText(2) leaves "ab" here and
    	// returns a wrapper for "cdef".
    	return new XOneDOMText(cdataSection.splitText(offset));
    }

    @Override
    @ScriptAllowed
	public boolean isElementContentWhitespace() {
		return cdataSection.isElementContentWhitespace();
	}

    @Override
    @ScriptAllowed
	public String getWholeText() {
		// Returns this section's text joined with that of its logically adjacent text nodes, as
		// DOM Level 3 defines it.
		return cdataSection.getWholeText();
	}

    @Override
    @ScriptAllowed
	public Text replaceWholeText(String content) throws DOMException {
		// The node the wrapped section reports as holding the new content is wrapped as
		// XOneDOMText, not as a CDATA wrapper.
		return new XOneDOMText(cdataSection.replaceWholeText(content));
	}

    @Override
    @ScriptAllowed
	public String getData() throws DOMException {
		return cdataSection.getData();
	}

    @Override
    @ScriptAllowed
	public void setData(String data) throws DOMException {
		cdataSection.setData(data);
	}

    @Override
    @ScriptAllowed
	public int getLength() {
		return cdataSection.getLength();
	}

    @Override
    @ScriptAllowed
	public String substringData(int offset, int count) throws DOMException {
		// Offsets count UTF-16 units; for data "abcdef", substringData(1, 3) gives "bcd", and an
		// offset past the length raises DOMException from the wrapped section.
		return cdataSection.substringData(offset, count);
	}

    @Override
    @ScriptAllowed
	public void appendData(String arg) throws DOMException {
		cdataSection.appendData(arg);
	}

    @Override
    @ScriptAllowed
	public void insertData(int offset, String arg) throws DOMException {
		cdataSection.insertData(offset, arg);
	}

    @Override
    @ScriptAllowed
	public void deleteData(int offset, int count) throws DOMException {
		cdataSection.deleteData(offset, count);
	}

    @Override
    @ScriptAllowed
	public void replaceData(int offset, int count, String arg) throws DOMException {
		// A count running past the end stops at the end; for "abcdef", replaceData(1, 2, "XY")
		// gives "aXYdef".
		cdataSection.replaceData(offset, count, arg);
	}

    @Override
    @ScriptAllowed
	public String getNodeName() {
		return cdataSection.getNodeName();
	}

    @Override
    @ScriptAllowed
	public String getNodeValue() throws DOMException {
		return cdataSection.getNodeValue();
	}

    @Override
    @ScriptAllowed
	public void setNodeValue(String nodeValue) throws DOMException {
		cdataSection.setNodeValue(nodeValue);
	}

    @Override
    @ScriptAllowed
	public short getNodeType() {
		return cdataSection.getNodeType();
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getParentNode() {
    	// Each call builds a new wrapper, so two calls give distinct Java objects for the same
    	// parent and == between them is false.
    	return new XOneDOMNode(cdataSection.getParentNode());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(cdataSection.getChildNodes());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getFirstChild() {
		return new XOneDOMNode(cdataSection.getFirstChild());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getLastChild() {
    	return new XOneDOMNode(cdataSection.getLastChild());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getPreviousSibling() {
    	return new XOneDOMNode(cdataSection.getPreviousSibling());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getNextSibling() {
		return new XOneDOMNode(cdataSection.getNextSibling());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNamedNodeMap getAttributes() {
		return new XOneDOMNamedNodeMap(cdataSection.getAttributes());
	}

    @Override
    @ScriptAllowed
	public XOneDOMDocument getOwnerDocument() {
		return new XOneDOMDocument(cdataSection.getOwnerDocument());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode insertBefore(Node newChild, Node refChild) throws DOMException {
		// newChild and refChild reach the wrapped section as given; only the returned node is
		// wrapped.
		return new XOneDOMNode(cdataSection.insertBefore(newChild, refChild));
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode replaceChild(Node newChild, Node oldChild) throws DOMException {
    	return new XOneDOMNode(cdataSection.replaceChild(newChild, oldChild));
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
    	return new XOneDOMNode(cdataSection.removeChild(oldChild));
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
    	return new XOneDOMNode(cdataSection.appendChild(newChild));
	}

    @Override
    @ScriptAllowed
	public boolean hasChildNodes() {
		return cdataSection.hasChildNodes();
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode cloneNode(boolean deep) {
    	// The copy comes back as a plain XOneDOMNode, so code typed on the return value cannot
    	// reach the CDATA and Text methods of the copied section.
    	return new XOneDOMNode(cdataSection.cloneNode(deep));
	}

    @Override
    @ScriptAllowed
	public void normalize() {
		cdataSection.normalize();
	}

    @Override
    @ScriptAllowed
	public boolean isSupported(String feature, String version) {
		return cdataSection.isSupported(feature, version);
	}

    @Override
    @ScriptAllowed
	public String getNamespaceURI() {
		return cdataSection.getNamespaceURI();
	}

    @Override
    @ScriptAllowed
	public String getPrefix() {
		return cdataSection.getPrefix();
	}

    @Override
    @ScriptAllowed
	public void setPrefix(String prefix) throws DOMException {
		cdataSection.setPrefix(prefix);
	}

    @Override
    @ScriptAllowed
	public String getLocalName() {
		return cdataSection.getLocalName();
	}

    @Override
    @ScriptAllowed
	public boolean hasAttributes() {
		return cdataSection.hasAttributes();
	}

    @Override
    @ScriptAllowed
	public String getBaseURI() {
		return cdataSection.getBaseURI();
	}

    @Override
    @ScriptAllowed
	public short compareDocumentPosition(Node other) throws DOMException {
		// The result is a bit mask of Node.DOCUMENT_POSITION_ flags, passed through as is.
		return cdataSection.compareDocumentPosition(other);
	}

    @Override
    @ScriptAllowed
	public String getTextContent() throws DOMException {
		return cdataSection.getTextContent();
	}

    @Override
    @ScriptAllowed
	public void setTextContent(String textContent) throws DOMException {
		cdataSection.setTextContent(textContent);
	}

    @Override
    @ScriptAllowed
	public boolean isSameNode(Node other) {
		return cdataSection.isSameNode(other);
	}

    @Override
    @ScriptAllowed
	public String lookupPrefix(String namespaceURI) {
		return cdataSection.lookupPrefix(namespaceURI);
	}

    @Override
    @ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) {
		return cdataSection.isDefaultNamespace(namespaceURI);
	}

    @Override
    @ScriptAllowed
	public String lookupNamespaceURI(String prefix) {
		return cdataSection.lookupNamespaceURI(prefix);
	}

    @Override
    @ScriptAllowed
	public boolean isEqualNode(Node arg) {
		return cdataSection.isEqualNode(arg);
	}

    @Override
    @ScriptAllowed
	public Object getFeature(String feature, String version) {
		return cdataSection.getFeature(feature, version);
	}

    @Override
    @ScriptAllowed
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// Returns the value previously stored under key, or null if there was none.
		return cdataSection.setUserData(key, data, handler);
	}

    @Override
    @ScriptAllowed
	public Object getUserData(String key) {
		return cdataSection.getUserData(key);
	}

}
