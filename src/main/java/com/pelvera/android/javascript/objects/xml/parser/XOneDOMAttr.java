/*
 * Wraps a DOM attribute so scripts can use it: each Attr and Node method is marked ScriptAllowed
 * and forwards to the wrapped attribute. Results that are DOM objects come back inside the
 * matching script wrapper type, while strings, booleans, shorts and other objects pass straight
 * through. Every call that returns a node builds a new wrapper, so two calls for the same node
 * give different wrapper objects.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;
import android.os.Build;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.FROYO)
public class XOneDOMAttr implements Attr {
	/**
	 * Every method reads or changes this attribute directly, so changes made through the wrapper
	 * act on the document that owns it.
	 */
	final Attr attribute;

	public XOneDOMAttr(final Attr attribute) {
		this.attribute = attribute;
	}
	
	@ScriptAllowed
	@Override
	public String getName() {
		return this.attribute.getName();
	}

	@ScriptAllowed
	@Override	
	public boolean getSpecified() {
		return this.attribute.getSpecified();
	}

	@ScriptAllowed
	@Override	
	public String getValue() {
		return this.attribute.getValue();
	}
	
	@ScriptAllowed
	@Override	
	public void setValue(String value) throws DOMException {
		// A DOMException from the wrapped node, such as for a read-only attribute, reaches the
		// caller unchanged.
		this.attribute.setValue(value);
	}
	
	@ScriptAllowed
	@Override	
	public XOneDOMElement getOwnerElement() {
		// The owner is passed to the wrapper constructor even when it is null, which the DOM gives
		// for an attribute that is not attached to an element.
		return new XOneDOMElement(this.attribute.getOwnerElement());
	}

	@ScriptAllowed
	@Override		
	public XOneDOMTypeInfo getSchemaTypeInfo() {
		return new XOneDOMTypeInfo(this.attribute.getSchemaTypeInfo());
	}

	@ScriptAllowed
	@Override		
	public boolean isId() {
		return this.attribute.isId();
	}

	@ScriptAllowed
	@Override	
	public String getNodeName() {
		return this.attribute.getNodeName();
	}

	@ScriptAllowed
	@Override	
	public String getNodeValue() throws DOMException {
		return this.attribute.getNodeValue();
	}
	
	@ScriptAllowed
	@Override	
	public void setNodeValue(String nodeValue) throws DOMException {
		this.attribute.setNodeValue(nodeValue);
	}

	@ScriptAllowed
	@Override	
	public short getNodeType() {
		// For an attribute the DOM reports Node.ATTRIBUTE_NODE.
		return this.attribute.getNodeType();
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNode getParentNode() {
		// The DOM gives attributes no parent, so the value passed to the wrapper here is null.
		return new XOneDOMNode(this.attribute.getParentNode());
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(attribute.getChildNodes());
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNode getFirstChild() {
		return new XOneDOMNode(this.attribute.getFirstChild());
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNode getLastChild() {
		return new XOneDOMNode(this.attribute.getLastChild());
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNode getPreviousSibling() {
		// As with the parent, the DOM gives attributes no siblings, so this and getNextSibling
		// wrap null.
		return new XOneDOMNode(this.attribute.getPreviousSibling());
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNode getNextSibling() {
		return new XOneDOMNode(this.attribute.getNextSibling());
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNamedNodeMap getAttributes() {
		// The DOM returns null attributes for nodes other than elements, and that null is what
		// gets wrapped here.
		return new XOneDOMNamedNodeMap(this.attribute.getAttributes());
	}

	@ScriptAllowed
	@Override		
	public XOneDOMDocument getOwnerDocument() {
		return new XOneDOMDocument(this.attribute.getOwnerDocument());
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNode insertBefore(Node newChild, Node refChild)
			throws DOMException {		
		// The node the DOM returns is wrapped again, so the caller gets a new wrapper, not the
		// argument object it passed in.
		return new XOneDOMNode(this.attribute.insertBefore(newChild, refChild));
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNode replaceChild(Node newChild, Node oldChild)
			throws DOMException {
		return new XOneDOMNode(this.attribute.replaceChild(newChild, oldChild));
	}

	@ScriptAllowed
	@Override	
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		return new XOneDOMNode(this.attribute.removeChild(oldChild));
	}

	@ScriptAllowed
	@Override		
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		return new XOneDOMNode(this.attribute.appendChild(newChild));
	}

	@ScriptAllowed
	@Override	
	public boolean hasChildNodes() {
		return this.attribute.hasChildNodes();
	}

	@ScriptAllowed
	@Override		
	public XOneDOMNode cloneNode(boolean deep) {
		// The clone is wrapped in the generic node wrapper rather than a new attribute wrapper.
		return new XOneDOMNode(this.attribute.cloneNode(deep));
	}

	@ScriptAllowed
	@Override	
	public void normalize() {
		this.attribute.normalize();
	}

	@ScriptAllowed
	@Override	
	public boolean isSupported(String feature, String version) {
		return this.attribute.isSupported(feature, version);
	}

	@ScriptAllowed
	@Override		
	public String getNamespaceURI() {
		return this.attribute.getNamespaceURI();
	}

	@ScriptAllowed
	@Override		
	public String getPrefix() {
		return this.attribute.getPrefix();
	}
	
	@ScriptAllowed
	@Override	
	public void setPrefix(String prefix) throws DOMException {
		this.attribute.setPrefix(prefix);
	}

	@ScriptAllowed
	@Override		
	public String getLocalName() {
		return this.attribute.getLocalName();
	}

	@ScriptAllowed
	@Override		
	public boolean hasAttributes() {
		return this.attribute.hasAttributes();
	}

	@ScriptAllowed
	@Override		
	public String getBaseURI() {
		return this.attribute.getBaseURI();
	}

	@ScriptAllowed
	@Override		
	public short compareDocumentPosition(Node other) throws DOMException {
		return this.attribute.compareDocumentPosition(other);
	}

	@ScriptAllowed
	@Override		
	public String getTextContent() throws DOMException {
		return this.attribute.getTextContent();
	}
	
	@ScriptAllowed
	@Override	
	public void setTextContent(String textContent) throws DOMException {
		this.attribute.setTextContent(textContent);
	}

	@ScriptAllowed
	@Override	
	public boolean isSameNode(Node other) {
		return this.attribute.isSameNode(other);
	}

	@ScriptAllowed
	@Override	
	public String lookupPrefix(String namespaceURI) {
		return this.attribute.lookupPrefix(namespaceURI);
	}

	@ScriptAllowed
	@Override	
	public boolean isDefaultNamespace(String namespaceURI) {
		return this.attribute.isDefaultNamespace(namespaceURI);
	}

	@ScriptAllowed
	@Override	
	public String lookupNamespaceURI(String prefix) {
		return this.attribute.lookupNamespaceURI(prefix);
	}

	@ScriptAllowed
	@Override		
	public boolean isEqualNode(Node arg) {
		return this.attribute.isEqualNode(arg);
	}

	@ScriptAllowed
	@Override		
	public Object getFeature(String feature, String version) {
		// The feature object is returned unwrapped.
		return this.attribute.getFeature(feature, version);
	}

	@ScriptAllowed
	@Override		
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// Stores data under key on the wrapped node and returns the previous value for that key,
		// or null if there was none.
		return this.attribute.setUserData(key, data, handler);
	}

	@ScriptAllowed
	@Override		
	public Object getUserData(String key) {
		return this.attribute.getUserData(key);
	}	
}
