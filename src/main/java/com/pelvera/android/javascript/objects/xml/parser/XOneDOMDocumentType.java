/*
 * Gives access to a DOM DocumentType, the node for a document's DOCTYPE declaration, by forwarding
 * every call to the held instance. Node, list and map results are wrapped in the XOne DOM classes,
 * building a new wrapper on each call. Its own getters expose the DOCTYPE name, the public and
 * system identifiers, the internal subset, and the entity and notation maps, while the rest is the
 * generic Node interface. Only the class carries @ScriptAllowed, not its methods.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMDocumentType implements DocumentType {
	
	/**
	 * Every call in this class forwards to this final reference.
	 */
	private final DocumentType documentType;
	
	/**
	 * The reference is stored without a null check, so a wrapper that XOneDOMDocument.getDoctype
	 * builds for a document with no DOCTYPE throws NullPointerException on its first call.
	 */
	public XOneDOMDocumentType(DocumentType documentType) {
		this.documentType = documentType;
	}

	@Override
	public String getName() {
		// This is the name after <!DOCTYPE, so "html" for <!DOCTYPE html>, and getNodeName returns
		// the same string.
		return documentType.getName();
	}

	@Override
	public XOneDOMNamedNodeMap getEntities() {
		// Holds the general entities declared in the DTD. Parameter entities are left out, and a
		// duplicate declaration keeps only the first. The DOM map is read-only.
		return new XOneDOMNamedNodeMap(documentType.getEntities());
	}

	@Override
	public XOneDOMNamedNodeMap getNotations() {
		// Holds the notations declared in the DTD, and the DOM map is read-only as well.
		return new XOneDOMNamedNodeMap(documentType.getNotations());
	}

	@Override
	public String getPublicId() {
		// For <!DOCTYPE note SYSTEM "note.dtd"> the public id is null and getSystemId gives
		// "note.dtd".
		return documentType.getPublicId();
	}

	@Override
	public String getSystemId() {
		return documentType.getSystemId();
	}

	@Override
	public String getInternalSubset() {
		// Returns the text between the DOCTYPE's square brackets without the brackets, or null
		// when there is none.
		return documentType.getInternalSubset();
	}

	@Override
	public String getNodeName() {
		return documentType.getNodeName();
	}

	@Override
	public String getNodeValue() throws DOMException {
		// A DocumentType has no node value, so this returns null and setNodeValue has no effect.
		return documentType.getNodeValue();
	}

	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
		documentType.setNodeValue(nodeValue);
	}

	@Override
	public short getNodeType() {
		// For a doctype this is Node.DOCUMENT_TYPE_NODE, 10.
		return documentType.getNodeType();
	}

	@Override
	public XOneDOMNode getParentNode() {
		// In a parsed document the parent is the owning Document.
		return new XOneDOMNode(documentType.getParentNode());
	}

	@Override
	public XOneDOMNodeList getChildNodes() {
		// A DocumentType has no children, so this list is empty and the first-child and last-child
		// getters wrap null.
		return new XOneDOMNodeList(documentType.getChildNodes());
	}

	@Override
	public XOneDOMNode getFirstChild() {
		return new XOneDOMNode(documentType.getFirstChild());
	}

	@Override
	public XOneDOMNode getLastChild() {
		return new XOneDOMNode(documentType.getLastChild());
	}

	@Override
	public XOneDOMNode getPreviousSibling() {
		return new XOneDOMNode(documentType.getPreviousSibling());
	}

	@Override
	public XOneDOMNode getNextSibling() {
		return new XOneDOMNode(documentType.getNextSibling());
	}

	@Override
	public XOneDOMNamedNodeMap getAttributes() {
		return new XOneDOMNamedNodeMap(documentType.getAttributes());
	}

	@Override
	public XOneDOMDocument getOwnerDocument() {
		return new XOneDOMDocument(documentType.getOwnerDocument());
	}

	@Override
	public XOneDOMNode insertBefore(Node newChild, Node refChild)
			throws DOMException {
		// The DOM allows no children under a DocumentType, so insertBefore, replaceChild and
		// appendChild raise HIERARCHY_REQUEST_ERR, and removeChild raises NOT_FOUND_ERR.
		return new XOneDOMNode(documentType.insertBefore(newChild, refChild));
	}

	@Override
	public XOneDOMNode replaceChild(Node newChild, Node oldChild)
			throws DOMException {
		return new XOneDOMNode(documentType.replaceChild(newChild, oldChild));
	}

	@Override
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		return new XOneDOMNode(documentType.removeChild(oldChild));
	}

	@Override
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		return new XOneDOMNode(documentType.appendChild(newChild));
	}

	@Override
	public boolean hasChildNodes() {
		return documentType.hasChildNodes();
	}

	@Override
	public XOneDOMNode cloneNode(boolean deep) {
		return new XOneDOMNode(documentType.cloneNode(deep));
	}

	@Override
	public void normalize() {
		documentType.normalize();		
	}

	@Override
	public boolean isSupported(String feature, String version) {
		return documentType.isSupported(feature, version);
	}

	@Override
	public String getNamespaceURI() {
		return documentType.getNamespaceURI();
	}

	@Override
	public String getPrefix() {
		return documentType.getPrefix();
	}

	@Override
	public void setPrefix(String prefix) throws DOMException {
		documentType.setPrefix(prefix);
	}

	@Override
	public String getLocalName() {
		return documentType.getLocalName();
	}

	@Override
	public boolean hasAttributes() {
		return documentType.hasAttributes();
	}

	@Override
	public String getBaseURI() {
		return documentType.getBaseURI();
	}

	@Override
	public short compareDocumentPosition(Node other) throws DOMException {
		return documentType.compareDocumentPosition(other);
	}

	@Override
	public String getTextContent() throws DOMException {
		// For a DocumentType the DOM returns null here, and setTextContent has no effect.
		return documentType.getTextContent();
	}

	@Override
	public void setTextContent(String textContent) throws DOMException {
		documentType.setTextContent(textContent);
	}

	@Override
	public boolean isSameNode(Node other) {
		return documentType.isSameNode(other);
	}

	@Override
	public String lookupPrefix(String namespaceURI) {
		return documentType.lookupPrefix(namespaceURI);
	}

	@Override
	public boolean isDefaultNamespace(String namespaceURI) {
		return documentType.isDefaultNamespace(namespaceURI);
	}

	@Override
	public String lookupNamespaceURI(String prefix) {
		return documentType.lookupNamespaceURI(prefix);
	}

	@Override
	public boolean isEqualNode(Node arg) {
		// For doctypes, the DOM also compares the public id, system id, internal subset, entities
		// and notations.
		return documentType.isEqualNode(arg);
	}

	@Override
	public Object getFeature(String feature, String version) {
		return documentType.getFeature(feature, version);
	}

	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// Returns the value stored under key before this call, or null.
		return documentType.setUserData(key, data, handler);
	}

	@Override
	public Object getUserData(String key) {
		return documentType.getUserData(key);
	}

}
