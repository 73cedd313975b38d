/*
 * Gives script code a DOM Document in which every call goes to one held Document. Node, list and
 * map results come back wrapped in the XOne DOM classes, while strings, booleans and shorts pass
 * through unchanged. The tree-editing methods and importNode, adoptNode and renameNode send their
 * node arguments through XOneDOMNode.innerNode before forwarding. Each wrapping call builds a new
 * wrapper object, so two reads of the same node give distinct Java objects and == between them is
 * false. Only the final wrapped reference is kept as state, so calls can come in any order.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMDocument implements Document {

	/**
	 * Every method forwards to this one document, and because the field is final a wrapper never
	 * switches to another document.
	 */
	private final Document document;
		
	/**
	 * The reference is stored without a null check, so a null document only fails later, with a
	 * NullPointerException on the first forwarded call.
	 */
	public XOneDOMDocument(Document document) {
		this.document = document;
	}

	public Document getWrappedDocument(){
		return document;
	}
	
	@ScriptAllowed
	@Override
	public XOneDOMDocumentType getDoctype() {
		// The wrapper is built even when the DOM returns null for a document with no DOCTYPE, so
		// this method never returns null, and in that case the wrapper holds null.
		return new XOneDOMDocumentType(document.getDoctype());
	}

	@ScriptAllowed
	@Override
	public XOneDOMImplementation getImplementation() {
		return new XOneDOMImplementation(document.getImplementation());
	}

	@ScriptAllowed
	@Override
	public XOneDOMElement getDocumentElement() {
		return new XOneDOMElement(document.getDocumentElement());
	}

	@ScriptAllowed
	@Override
	public XOneDOMElement createElement(String tagName) throws DOMException {
		// The DOM throws INVALID_CHARACTER_ERR for a name that is not a legal XML name, such as
		// "1item". The new element belongs to this document but is not in the tree until it is
		// appended.
		return new XOneDOMElement(document.createElement(tagName));
	}

	@ScriptAllowed
	@Override
	public XOneDOMDocumentFragment createDocumentFragment() {
		// A fragment gathers nodes outside the tree, and inserting it later moves its children
		// into the target and leaves the fragment empty.
		return new XOneDOMDocumentFragment(document.createDocumentFragment());
	}

	@ScriptAllowed
	@Override
	public XOneDOMText createTextNode(String data) {
		return new XOneDOMText(document.createTextNode(data));
	}

	@ScriptAllowed
	@Override
	public XOneDOMComment createComment(String data) {
		return new XOneDOMComment(document.createComment(data));
	}

	@ScriptAllowed
	@Override
	public XOneDOMCDATASection createCDATASection(String data)
			throws DOMException {
		return new XOneDOMCDATASection(document.createCDATASection(data));
	}

	@ScriptAllowed
	@Override
	public XOneDOMProcessingInstruction createProcessingInstruction(
			String target, String data) throws DOMException {
		return new XOneDOMProcessingInstruction(document.createProcessingInstruction(target, data));
	}

	@ScriptAllowed
	@Override
	public XOneDOMAttr createAttribute(String name) throws DOMException {
		return new XOneDOMAttr(document.createAttribute(name));
	}

	@ScriptAllowed
	@Override
	public XOneDOMEntityReference createEntityReference(String name)
			throws DOMException {
		return new XOneDOMEntityReference(document.createEntityReference(name));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNodeList getElementsByTagName(String tagname) {
		// Per DOM the list is live and in document order, and "*" matches every element.
		return new XOneDOMNodeList(document.getElementsByTagName(tagname));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode importNode(Node importedNode, boolean deep)
			throws DOMException {
		// Copies the node into this document and leaves the source untouched. With deep false, an
		// element keeps its attributes but loses its children.
		return new XOneDOMNode(document.importNode(XOneDOMNode.innerNode(importedNode), deep));
	}

	@ScriptAllowed
	@Override
	public XOneDOMElement createElementNS(String namespaceURI,
			String qualifiedName) throws DOMException {
		// A prefixed name such as "x:item" needs a non-null namespace URI, or the DOM throws
		// NAMESPACE_ERR.
		return new XOneDOMElement(document.createElementNS(namespaceURI, qualifiedName));
	}

	@ScriptAllowed
	@Override
	public XOneDOMAttr createAttributeNS(String namespaceURI,
			String qualifiedName) throws DOMException {
		return new XOneDOMAttr(document.createAttributeNS(namespaceURI, qualifiedName));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNodeList getElementsByTagNameNS(String namespaceURI,
			String localName) {
		return new XOneDOMNodeList(document.getElementsByTagNameNS(namespaceURI, localName));
	}

	@ScriptAllowed
	@Override
	public XOneDOMElement getElementById(String elementId) {
		// The DOM matches only attributes declared as IDs (by DTD, by schema or by
		// setIdAttribute), so an undeclared attribute named id is not found and the null result is
		// wrapped.
		return new XOneDOMElement(document.getElementById(elementId));
	}

	@ScriptAllowed
	@Override
	public String getInputEncoding() {
		// This is the encoding used when the document was parsed, or null for a document built in
		// memory, whereas getXmlEncoding reads the XML declaration.
		return document.getInputEncoding();
	}

	@ScriptAllowed
	@Override
	public String getXmlEncoding() {
		return document.getXmlEncoding();
	}

	@ScriptAllowed
	@Override
	public boolean getXmlStandalone() {
		return document.getXmlStandalone();
	}

	@ScriptAllowed
	@Override
	public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
		document.setXmlStandalone(xmlStandalone);
	}

	@ScriptAllowed
	@Override
	public String getXmlVersion() {
		return document.getXmlVersion();
	}

	@ScriptAllowed
	@Override
	public void setXmlVersion(String xmlVersion) throws DOMException {
		// The DOM throws NOT_SUPPORTED_ERR for a version it does not support, and XML defines only
		// "1.0" and "1.1".
		document.setXmlVersion(xmlVersion);
	}

	@ScriptAllowed
	@Override
	public boolean getStrictErrorChecking() {
		return document.getStrictErrorChecking();
	}

	@ScriptAllowed
	@Override
	public void setStrictErrorChecking(boolean strictErrorChecking) {
		// With false, the DOM implementation may skip error checks on later calls, so invalid
		// names can pass unreported.
		document.setStrictErrorChecking(strictErrorChecking);
	}

	@ScriptAllowed
	@Override
	public String getDocumentURI() {
		return document.getDocumentURI();
	}

	@ScriptAllowed
	@Override
	public void setDocumentURI(String documentURI) {
		document.setDocumentURI(documentURI);
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode adoptNode(Node source) throws DOMException {
		// Unlike importNode, this moves the node: it leaves its old parent and its owner becomes
		// this document. The DOM refuses to adopt Document and DocumentType nodes.
		return new XOneDOMNode(document.adoptNode(XOneDOMNode.innerNode(source)));
	}

	@ScriptAllowed
	@Override
	public DOMConfiguration getDomConfig() {
		// The declared return type is the plain DOMConfiguration interface rather than the wrapper
		// class, so callers see only the interface.
		return new XOneDOMConfiguration(document.getDomConfig());
	}

	@ScriptAllowed
	@Override
	public void normalizeDocument() {
		// Normalizes text nodes as normalize does and applies the parameters from getDomConfig to
		// the whole tree.
		document.normalizeDocument();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode renameNode(Node n, String namespaceURI,
			String qualifiedName) throws DOMException {
		// Only elements and attributes can be renamed, and the DOM may rename in place or return a
		// different node, so keep using the returned wrapper.
		return new XOneDOMNode(document.renameNode(XOneDOMNode.innerNode(n), namespaceURI, qualifiedName));
	}

	@ScriptAllowed
	@Override
	public String getNodeName() {
		// For a Document the DOM name is "#document".
		return document.getNodeName();
	}

	@ScriptAllowed
	@Override
	public String getNodeValue() throws DOMException {
		// A Document has no node value, so the DOM returns null here and setNodeValue has no
		// effect.
		return document.getNodeValue();
	}

	@ScriptAllowed
	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
		document.setNodeValue(nodeValue);
	}

	@ScriptAllowed
	@Override
	public short getNodeType() {
		// For a document this is Node.DOCUMENT_NODE, 9.
		return document.getNodeType();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getParentNode() {
		// A Document has no parent or siblings in the DOM, so this getter and the sibling getters
		// wrap null.
		return new XOneDOMNode(document.getParentNode());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(document.getChildNodes());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getFirstChild() {
		return new XOneDOMNode(document.getFirstChild());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getLastChild() {
		return new XOneDOMNode(document.getLastChild());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getPreviousSibling() {
		return new XOneDOMNode(document.getPreviousSibling());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getNextSibling() {
		return new XOneDOMNode(document.getNextSibling());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNamedNodeMap getAttributes() {
		return new XOneDOMNamedNodeMap(document.getAttributes());
	}

	@ScriptAllowed
	@Override
	public XOneDOMDocument getOwnerDocument() {
		return new XOneDOMDocument(document.getOwnerDocument());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode insertBefore(Node newChild, Node refChild)
			throws DOMException {
		// Wrappers from this package passed as children are unwrapped before reaching the DOM.
		return new XOneDOMNode(document.insertBefore(XOneDOMNode.innerNode(newChild), XOneDOMNode.innerNode(refChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode replaceChild(Node newChild, Node oldChild)
			throws DOMException {
		// The DOM returns the removed oldChild, not newChild.
		return new XOneDOMNode(document.replaceChild(XOneDOMNode.innerNode(newChild), XOneDOMNode.innerNode(oldChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		// The DOM throws NOT_FOUND_ERR when oldChild is not a child of this document.
		return new XOneDOMNode(document.removeChild(XOneDOMNode.innerNode(oldChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		// A Document takes at most one element child, so appending a second element raises
		// HIERARCHY_REQUEST_ERR. A node that is already in a tree is first removed from its old
		// place.
		return new XOneDOMNode(document.appendChild(XOneDOMNode.innerNode(newChild)));
	}

	@ScriptAllowed
	@Override
	public boolean hasChildNodes() {
		return document.hasChildNodes();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode cloneNode(boolean deep) {
		return new XOneDOMNode(document.cloneNode(deep));
	}

	@ScriptAllowed
	@Override
	public void normalize() {
		// Merges adjacent text nodes and drops empty ones, so sibling texts "a" and "b" become one
		// node "ab".
		document.normalize();
	}

	@ScriptAllowed
	@Override
	public boolean isSupported(String feature, String version) {
		return document.isSupported(feature, version);
	}

	@ScriptAllowed
	@Override
	public String getNamespaceURI() {
		return document.getNamespaceURI();
	}

	@ScriptAllowed
	@Override
	public String getPrefix() {
		return document.getPrefix();
	}

	@ScriptAllowed
	@Override
	public void setPrefix(String prefix) throws DOMException {
		document.setPrefix(prefix);
	}

	@ScriptAllowed
	@Override
	public String getLocalName() {
		return document.getLocalName();
	}

	@ScriptAllowed
	@Override
	public boolean hasAttributes() {
		return document.hasAttributes();
	}

	@ScriptAllowed
	@Override
	public String getBaseURI() {
		return document.getBaseURI();
	}

	@ScriptAllowed
	@Override
	public short compareDocumentPosition(Node other) throws DOMException {
		// Returns a bitmask. For a node inside this document, the DOM sets CONTAINED_BY (16) and
		// FOLLOWING (4), giving 20.
		return document.compareDocumentPosition(other);
	}

	@ScriptAllowed
	@Override
	public String getTextContent() throws DOMException {
		// For a Document the DOM returns null here, and setTextContent has no effect.
		return document.getTextContent();
	}

	@ScriptAllowed
	@Override
	public void setTextContent(String textContent) throws DOMException {
		document.setTextContent(textContent);
	}

	@ScriptAllowed
	@Override
	public boolean isSameNode(Node other) {
		// isSameNode tests whether the two are the same underlying node, while isEqualNode
		// compares type, names, values and children.
		return document.isSameNode(other);
	}

	@ScriptAllowed
	@Override
	public String lookupPrefix(String namespaceURI) {
		return document.lookupPrefix(namespaceURI);
	}

	@ScriptAllowed
	@Override
	public boolean isDefaultNamespace(String namespaceURI) {
		return document.isDefaultNamespace(namespaceURI);
	}

	@ScriptAllowed
	@Override
	public String lookupNamespaceURI(String prefix) {
		return document.lookupNamespaceURI(prefix);
	}

	@ScriptAllowed
	@Override
	public boolean isEqualNode(Node arg) {
		return document.isEqualNode(arg);
	}

	@ScriptAllowed
	@Override
	public Object getFeature(String feature, String version) {
		return document.getFeature(feature, version);
	}

	@ScriptAllowed
	@Override
	public Object setUserData(String key, Object data,
			UserDataHandler handler) {
		// Returns the value stored under key before this call, or null. The handler is called when
		// the node is cloned, imported, renamed, adopted or deleted.
		return document.setUserData(key, data, handler);
	}

	@ScriptAllowed
	@Override
	public Object getUserData(String key) {
		return document.getUserData(key);
	}

}
