/*
 * Wraps a DOM EntityReference node, with the delegate fixed at construction, and forwards each
 * Node call to it. Nodes, node lists, attribute maps and the owner document come back in new
 * XOneDOM wrappers on every call. Strings, booleans, shorts, feature objects and user data pass
 * through unchanged.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMException;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

/**
 * TargetApi(8) tells Android lint to check the calls in this class against API level 8. The class
 * and each of its methods carry ScriptAllowed.
 */
@ScriptAllowed
@TargetApi(8)
public class XOneDOMEntityReference implements EntityReference{
	/**
	 * The delegate is set once by the constructor and never replaced. A null value fails only on
	 * the first forwarded call, with a NullPointerException.
	 */
	final EntityReference entityReference;
	public XOneDOMEntityReference(EntityReference entityReference){
		this.entityReference = entityReference;		
	}

	@ScriptAllowed
	@Override
	public String getNodeName() {
		// Per DOM, the node name of an entity reference is the name of the entity it refers to.
		return entityReference.getNodeName();
	}

	@ScriptAllowed
	@Override
	public String getNodeValue() throws DOMException {
		// Per DOM, the node value of an entity reference is null, and the setter below has no
		// effect on it.
		return entityReference.getNodeValue();
	}

	@ScriptAllowed
	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
		entityReference.setNodeValue(nodeValue);
	}

	@ScriptAllowed
	@Override
	public short getNodeType() {
		return entityReference.getNodeType();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getParentNode() {
		return new XOneDOMNode(entityReference.getParentNode());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNodeList getChildNodes() {
		// Per DOM, these children are the expansion of the referenced entity and may be empty if
		// that entity is not known.
		return new XOneDOMNodeList(entityReference.getChildNodes());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getFirstChild() {
		return new XOneDOMNode(entityReference.getFirstChild());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getLastChild() {
		return new XOneDOMNode(entityReference.getLastChild());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getPreviousSibling() {
		return new XOneDOMNode(entityReference.getPreviousSibling());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getNextSibling() {
		return new XOneDOMNode(entityReference.getNextSibling());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNamedNodeMap getAttributes() {		
		return new XOneDOMNamedNodeMap(entityReference.getAttributes());
	}

	@ScriptAllowed
	@Override
	public XOneDOMDocument getOwnerDocument() {
		return new XOneDOMDocument(entityReference.getOwnerDocument());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode insertBefore(Node newChild, Node refChild) throws DOMException {
		// Per DOM, an entity reference and its descendants are read-only, so the delegate may
		// throw DOMException NO_MODIFICATION_ALLOWED_ERR here and in the other child-changing
		// methods below. Such exceptions propagate unchanged.
		return new XOneDOMNode(entityReference.insertBefore(newChild, refChild));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode replaceChild(Node newChild, Node oldChild) throws DOMException {
		return new XOneDOMNode(entityReference.replaceChild(newChild, oldChild));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		return new XOneDOMNode(entityReference.removeChild(oldChild));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		return new XOneDOMNode(entityReference.appendChild(newChild));
	}

	@ScriptAllowed
	@Override
	public boolean hasChildNodes() {
		return entityReference.hasChildNodes();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode cloneNode(boolean deep) {		
		// The copy is returned as a plain XOneDOMNode, not as an XOneDOMEntityReference.
		return new XOneDOMNode(entityReference.cloneNode(deep));
	}

	@ScriptAllowed
	@Override
	public void normalize() {
		entityReference.normalize();
	}

	@ScriptAllowed
	@Override
	public boolean isSupported(String feature, String version) {
		return entityReference.isSupported(feature, version);
	}

	@ScriptAllowed
	@Override
	public String getNamespaceURI() {
		return entityReference.getNamespaceURI();
	}

	@ScriptAllowed
	@Override
	public String getPrefix() {
		return entityReference.getPrefix();
	}

	@ScriptAllowed
	@Override
	public void setPrefix(String prefix) throws DOMException {
		entityReference.setPrefix(prefix);
	}

	@ScriptAllowed
	@Override
	public String getLocalName() {
		return entityReference.getLocalName();
	}

	@ScriptAllowed
	@Override
	public boolean hasAttributes() {
		return entityReference.hasAttributes();
	}

	@ScriptAllowed
	@Override
	public String getBaseURI() {
		return entityReference.getBaseURI();
	}

	@ScriptAllowed
	@Override
	public short compareDocumentPosition(Node other) throws DOMException {
		return entityReference.compareDocumentPosition(other);
	}

	@ScriptAllowed
	@Override
	public String getTextContent() throws DOMException {
		// Per DOM, this joins the text content of the child nodes in document order.
		return entityReference.getTextContent();
	}

	@ScriptAllowed
	@Override
	public void setTextContent(String textContent) throws DOMException {
		// Per DOM, this would replace the children, which are read-only, so it may throw
		// NO_MODIFICATION_ALLOWED_ERR.
		entityReference.setTextContent(textContent);
	}

	@ScriptAllowed
	@Override
	public boolean isSameNode(Node other) {
		return entityReference.isSameNode(other);
	}

	@ScriptAllowed
	@Override
	public String lookupPrefix(String namespaceURI) {
		return entityReference.lookupPrefix(namespaceURI);
	}

	@ScriptAllowed
	@Override
	public boolean isDefaultNamespace(String namespaceURI) {
		return entityReference.isDefaultNamespace(namespaceURI);
	}

	@ScriptAllowed
	@Override
	public String lookupNamespaceURI(String prefix) {
		return entityReference.lookupNamespaceURI(prefix);
	}

	@ScriptAllowed
	@Override
	public boolean isEqualNode(Node arg) {
		return entityReference.isEqualNode(arg);
	}

	@ScriptAllowed
	@Override
	public Object getFeature(String feature, String version) {
		return entityReference.getFeature(feature, version);
	}

	@ScriptAllowed
	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// The data is stored on the wrapped node, and per DOM the previous value for key, or null,
		// is returned.
		return entityReference.setUserData(key, data, handler);
	}

	@ScriptAllowed
	@Override
	public Object getUserData(String key) {
		return entityReference.getUserData(key);
	}

}
