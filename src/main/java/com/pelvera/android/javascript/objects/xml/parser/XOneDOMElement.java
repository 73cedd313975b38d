/*
 * Wraps a DOM Element and forwards every Element and Node call to it. Strings, booleans, shorts
 * and user data come back as the delegate gives them. Nodes, attributes, node lists, attribute
 * maps, type info and the owner document come back inside the matching XOneDOM wrapper types. The
 * wrapper holds no state beyond its delegate, so every change lands in the underlying tree and
 * shows through any other view of that tree. Most methods that take a node or an attribute pass it
 * through XOneDOMNode.innerNode before handing it to the delegate.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * The class and each of its public methods carry ScriptAllowed next to Override, and a method
 * added here would follow the same pattern. TargetApi(8) tells Android lint to check the calls in
 * this class against API level 8 rather than against the project minimum.
 */
@ScriptAllowed
@TargetApi(8)
public class XOneDOMElement implements Element{
	/**
	 * This is the only delegate. It is final and package-visible, it is set once by the
	 * constructor, and every method reads it. The constructor stores it without a check, so a null
	 * element fails only on the first forwarded call, with a NullPointerException.
	 */
	final Element element;
	public XOneDOMElement(Element element){
		this.element = element;		
	}

	@ScriptAllowed
	@Override
	public String getTagName() {
		return element.getTagName();
	}

	@ScriptAllowed
	@Override
	public String getAttribute(String name) {
		return element.getAttribute(name);
	}

	@ScriptAllowed
	@Override
	public void setAttribute(String name, String value) throws DOMException {
		element.setAttribute(name, value);
	}

	@ScriptAllowed
	@Override
	public void removeAttribute(String name) throws DOMException {
		element.removeAttribute(name);		
	}

	/**
	 * A missing attribute gives null, so it can be detected by comparing the result with null.
	 */
	@ScriptAllowed
	@Override
	public XOneDOMAttr getAttributeNode(String name) {
		final Attr attr = element.getAttributeNode(name);
		// Each successful lookup builds a new wrapper, so == between the results of two lookups of
		// the same name is false even though both wrap one attribute.
		return attr == null ? null : new XOneDOMAttr(attr);
	}

	@ScriptAllowed
	@Override
	public XOneDOMAttr setAttributeNode(Attr newAttr) throws DOMException {
		// The argument goes through XOneDOMNode.innerNode first and only then is cast to Attr, so
		// a ClassCastException is thrown if the unwrapped node is not an attribute.
		return new XOneDOMAttr(element.setAttributeNode((Attr) XOneDOMNode.innerNode(newAttr)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMAttr removeAttributeNode(Attr oldAttr) throws DOMException {
		return new XOneDOMAttr(element.removeAttributeNode((Attr) XOneDOMNode.innerNode(oldAttr)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNodeList getElementsByTagName(String name) {
		// The delegate's live list is wrapped anew on each call. Per DOM, it holds the matching
		// descendants in document order, and "*" matches every tag name.
		return new XOneDOMNodeList(element.getElementsByTagName(name));
	}

	@ScriptAllowed
	@Override
	public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
		return element.getAttributeNS(namespaceURI, localName);
	}

	@ScriptAllowed
	@Override
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		element.setAttributeNS(namespaceURI, qualifiedName, value);		
	}

	@ScriptAllowed
	@Override
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		element.removeAttributeNS(namespaceURI, localName);		
	}

	@ScriptAllowed
	@Override
	public XOneDOMAttr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
		return new XOneDOMAttr(element.getAttributeNodeNS(namespaceURI, localName));
	}

	@ScriptAllowed
	@Override
	public XOneDOMAttr setAttributeNodeNS(Attr newAttr) throws DOMException {
		return new XOneDOMAttr(element.setAttributeNodeNS((Attr) XOneDOMNode.innerNode(newAttr)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
		return new XOneDOMNodeList(element.getElementsByTagNameNS(namespaceURI, localName));
	}

	@ScriptAllowed
	@Override
	public boolean hasAttribute(String name) {
		return element.hasAttribute(name);
	}

	@ScriptAllowed
	@Override
	public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
		return element.hasAttributeNS(namespaceURI, localName);
	}

	@ScriptAllowed
	@Override
	public XOneDOMTypeInfo getSchemaTypeInfo() {
		return new XOneDOMTypeInfo(element.getSchemaTypeInfo());
	}

	@ScriptAllowed
	@Override
	public void setIdAttribute(String name, boolean isId) throws DOMException {
		element.setIdAttribute(name, isId);
	}

	@ScriptAllowed
	@Override
	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		element.setIdAttributeNS(namespaceURI, localName, isId);
	}

	@ScriptAllowed
	@Override
	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		element.setIdAttributeNode(idAttr, isId);
	}

	@ScriptAllowed
	@Override
	public String getNodeName() {
		return element.getNodeName();
	}

	@ScriptAllowed
	@Override
	public String getNodeValue() throws DOMException {
		return element.getNodeValue();
	}

	@ScriptAllowed
	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
		element.setNodeValue(nodeValue);
	}

	@ScriptAllowed
	@Override
	public short getNodeType() {
		return element.getNodeType();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getParentNode() {
		// The parent goes through XOneDOMNode.wrapOrNull rather than the wrapper constructor, the
		// same helper the child getters below use.
		return XOneDOMNode.wrapOrNull(element.getParentNode());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(element.getChildNodes());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getFirstChild() {
		// For an element with no children, this returns null. The same holds for the last child
		// and the next sibling below.
		return XOneDOMNode.wrapOrNull(element.getFirstChild());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getLastChild() {
		return XOneDOMNode.wrapOrNull(element.getLastChild());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getPreviousSibling() {
		return new XOneDOMNode(element.getPreviousSibling());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getNextSibling() {
		return XOneDOMNode.wrapOrNull(element.getNextSibling());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNamedNodeMap getAttributes() {
		// The element's attribute map is returned inside an XOneDOMNamedNodeMap, whose getters
		// return each attribute as a plain XOneDOMNode.
		return new XOneDOMNamedNodeMap(element.getAttributes());
	}

	@ScriptAllowed
	@Override
	public XOneDOMDocument getOwnerDocument() {
		// Each call builds a new document wrapper, so two calls on one element return distinct
		// objects around the same document.
		return new XOneDOMDocument(element.getOwnerDocument());
	}

	/**
	 * Node wrapper arguments go to the delegate as the nodes they wrap. The returned child is
	 * wrapped again, so it is never the same object as the argument passed in.
	 */
	@ScriptAllowed
	@Override
	public XOneDOMNode insertBefore(Node newChild, Node refChild) throws DOMException {
		return new XOneDOMNode(element.insertBefore(XOneDOMNode.innerNode(newChild), XOneDOMNode.innerNode(refChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode replaceChild(Node newChild, Node oldChild) throws DOMException {
		// Both arguments are unwrapped before the call. Per DOM, the delegate returns the child
		// that was replaced, and it comes back here in a new wrapper.
		return new XOneDOMNode(element.replaceChild(XOneDOMNode.innerNode(newChild), XOneDOMNode.innerNode(oldChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		// Per DOM, the delegate throws DOMException NOT_FOUND_ERR if the unwrapped node is not a
		// child of this element, and that exception propagates unchanged.
		return new XOneDOMNode(element.removeChild(XOneDOMNode.innerNode(oldChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		// Per DOM, a node that is already in the tree is first removed from its old place, so
		// appending moves it rather than copying it.
		return new XOneDOMNode(element.appendChild(XOneDOMNode.innerNode(newChild)));
	}

	@ScriptAllowed
	@Override
	public boolean hasChildNodes() {
		return element.hasChildNodes();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode cloneNode(boolean deep) {
		// The copy is wrapped as a plain XOneDOMNode, not as an XOneDOMElement, so the static type
		// of the result drops the Element-only methods. Per DOM, passing deep as false copies the
		// attributes but not the children.
		return new XOneDOMNode(element.cloneNode(deep));
	}

	@ScriptAllowed
	@Override
	public void normalize() {
		element.normalize();		
	}

	@ScriptAllowed
	@Override
	public boolean isSupported(String feature, String version) {
		return element.isSupported(feature, version);
	}

	@ScriptAllowed
	@Override
	public String getNamespaceURI() {
		return element.getNamespaceURI();
	}

	@ScriptAllowed
	@Override
	public String getPrefix() {
		return element.getPrefix();
	}

	@ScriptAllowed
	@Override
	public void setPrefix(String prefix) throws DOMException {
		element.setPrefix(prefix);
	}

	@ScriptAllowed
	@Override
	public String getLocalName() {
		return element.getLocalName();
	}

	@ScriptAllowed
	@Override
	public boolean hasAttributes() {
		return element.hasAttributes();
	}

	@ScriptAllowed
	@Override
	public String getBaseURI() {
		return element.getBaseURI();
	}

	@ScriptAllowed
	@Override
	public short compareDocumentPosition(Node other) throws DOMException {
		return element.compareDocumentPosition(other);
	}

	@ScriptAllowed
	@Override
	public String getTextContent() throws DOMException {
		return element.getTextContent();
	}

	@ScriptAllowed
	@Override
	public void setTextContent(String textContent) throws DOMException {
		// Per DOM, this replaces all children of the element with a single text node, or with none
		// when the value is null or empty.
		element.setTextContent(textContent);
	}

	/**
	 * Compares the wrapped element with the argument, or with the node a node wrapper wraps.
	 */
	@ScriptAllowed
	@Override
	public boolean isSameNode(Node other) {
		return element.isSameNode(XOneDOMNode.innerNode(other));
	}

	@ScriptAllowed
	@Override
	public String lookupPrefix(String namespaceURI) {
		return element.lookupPrefix(namespaceURI);
	}

	@ScriptAllowed
	@Override
	public boolean isDefaultNamespace(String namespaceURI) {
		return element.isDefaultNamespace(namespaceURI);
	}

	@ScriptAllowed
	@Override
	public String lookupNamespaceURI(String prefix) {
		return element.lookupNamespaceURI(prefix);
	}

	@ScriptAllowed
	@Override
	public boolean isEqualNode(Node arg) {
		return element.isEqualNode(arg);
	}

	@ScriptAllowed
	@Override
	public Object getFeature(String feature, String version) {
		// The delegate's feature object is returned as is, with no XOneDOM wrapper around it.
		return element.getFeature(feature, version);
	}

	@ScriptAllowed
	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// The data is stored on the wrapped element itself, so it shows through any other wrapper
		// of that element. Per DOM, the result is the object previously stored under key, or null
		// if there was none.
		return element.setUserData(key, data, handler);
	}

	@ScriptAllowed
	@Override
	public Object getUserData(String key) {
		return element.getUserData(key);
	}

}
