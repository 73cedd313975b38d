/*
 * Gives script code a DOM DocumentFragment: each Node call goes to the held fragment, and node,
 * list and map results come back in the XOne DOM wrapper classes. The four child-editing methods
 * and isSameNode send their node arguments through XOneDOMNode.innerNode first. A fragment has no
 * parent and serves as a container for nodes built outside the tree, and inserting the fragment
 * elsewhere makes the DOM move its children there. Each call that returns a node builds a fresh
 * wrapper object, so wrapper identity does not reflect node identity.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMDocumentFragment implements DocumentFragment {

	/**
	 * The field is package-private rather than private, so other classes in this package can read
	 * the wrapped fragment directly.
	 */
	final DocumentFragment documentFragment;
	
	/**
	 * The reference is stored without a null check, so a null fragment surfaces as a
	 * NullPointerException on first use.
	 */
	public XOneDOMDocumentFragment(DocumentFragment documentFragment) {
		this.documentFragment = documentFragment;
	}

	@ScriptAllowed
	@Override
	public String getNodeName() {
		// The DOM name of a fragment is "#document-fragment", and its node value is null, so
		// setNodeValue has no effect.
		return documentFragment.getNodeName();
	}

	@ScriptAllowed
	@Override
	public String getNodeValue() throws DOMException {
		return documentFragment.getNodeValue();
	}

	@ScriptAllowed
	@Override
	public void setNodeValue(String nodeValue) throws DOMException {
		documentFragment.setNodeValue(nodeValue);
	}

	@ScriptAllowed
	@Override
	public short getNodeType() {
		// For a fragment this is Node.DOCUMENT_FRAGMENT_NODE, 11.
		return documentFragment.getNodeType();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getParentNode() {
		// A fragment has no parent in the DOM, so this wraps null, and getAttributes likewise
		// wraps null.
		return new XOneDOMNode(documentFragment.getParentNode());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(documentFragment.getChildNodes());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getFirstChild() {
		return new XOneDOMNode(documentFragment.getFirstChild());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getLastChild() {
		return new XOneDOMNode(documentFragment.getLastChild());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getPreviousSibling() {
		return new XOneDOMNode(documentFragment.getPreviousSibling());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getNextSibling() {
		return new XOneDOMNode(documentFragment.getNextSibling());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNamedNodeMap getAttributes() {
		return new XOneDOMNamedNodeMap(documentFragment.getAttributes());
	}

	@ScriptAllowed
	@Override
	public XOneDOMDocument getOwnerDocument() {
		return new XOneDOMDocument(documentFragment.getOwnerDocument());
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode insertBefore(Node newChild, Node refChild)
			throws DOMException {
		// If newChild is itself a fragment, the DOM moves all of its children here in order and
		// leaves it empty.
		return new XOneDOMNode(documentFragment.insertBefore(XOneDOMNode.innerNode(newChild), XOneDOMNode.innerNode(refChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode replaceChild(Node newChild, Node oldChild)
			throws DOMException {
		// The DOM returns the replaced oldChild, not newChild.
		return new XOneDOMNode(documentFragment.replaceChild(XOneDOMNode.innerNode(newChild), XOneDOMNode.innerNode(oldChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		return new XOneDOMNode(documentFragment.removeChild(XOneDOMNode.innerNode(oldChild)));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		// A fragment accepts several elements side by side, mixed with text, which a Document
		// would reject with HIERARCHY_REQUEST_ERR.
		return new XOneDOMNode(documentFragment.appendChild(XOneDOMNode.innerNode(newChild)));
	}

	@ScriptAllowed
	@Override
	public boolean hasChildNodes() {
		return documentFragment.hasChildNodes();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode cloneNode(boolean deep) {
		// With deep true the children are copied as well. The copy has no parent and keeps the
		// same owner document.
		return new XOneDOMNode(documentFragment.cloneNode(deep));
	}

	@ScriptAllowed
	@Override
	public void normalize() {
		documentFragment.normalize();
	}

	@ScriptAllowed
	@Override
	public boolean isSupported(String feature, String version) {
		return documentFragment.isSupported(feature, version);
	}

	@ScriptAllowed
	@Override
	public String getNamespaceURI() {
		return documentFragment.getNamespaceURI();
	}

	@ScriptAllowed
	@Override
	public String getPrefix() {
		return documentFragment.getPrefix();
	}

	@ScriptAllowed
	@Override
	public void setPrefix(String prefix) throws DOMException {
		documentFragment.setPrefix(prefix);
	}

	@ScriptAllowed
	@Override
	public String getLocalName() {
		return documentFragment.getLocalName();
	}

	@ScriptAllowed
	@Override
	public boolean hasAttributes() {
		return documentFragment.hasAttributes();
	}

	@ScriptAllowed
	@Override
	public String getBaseURI() {
		return documentFragment.getBaseURI();
	}

	@ScriptAllowed
	@Override
	public short compareDocumentPosition(Node other) throws DOMException {
		return documentFragment.compareDocumentPosition(other);
	}

	@ScriptAllowed
	@Override
	public String getTextContent() throws DOMException {
		// Concatenates the text of all descendants and skips comments and processing instructions,
		// so <a>x</a>y gives "xy".
		return documentFragment.getTextContent();
	}

	@ScriptAllowed
	@Override
	public void setTextContent(String textContent) throws DOMException {
		// Removes every child and, unless the string is null or empty, adds one text node holding
		// it.
		documentFragment.setTextContent(textContent);
	}

	@ScriptAllowed
	@Override
	public boolean isSameNode(Node other) {
		return documentFragment.isSameNode(XOneDOMNode.innerNode(other));
	}

	@ScriptAllowed
	@Override
	public String lookupPrefix(String namespaceURI) {
		return documentFragment.lookupPrefix(namespaceURI);
	}

	@ScriptAllowed
	@Override
	public boolean isDefaultNamespace(String namespaceURI) {
		return documentFragment.isDefaultNamespace(namespaceURI);
	}

	@ScriptAllowed
	@Override
	public String lookupNamespaceURI(String prefix) {
		return documentFragment.lookupNamespaceURI(prefix);
	}

	@ScriptAllowed	
	@Override
	public boolean isEqualNode(Node arg) {
		return documentFragment.isEqualNode(arg);
	}

	@ScriptAllowed
	@Override
	public Object getFeature(String feature, String version) {
		return documentFragment.getFeature(feature, version);
	}

	@ScriptAllowed
	@Override
	public Object setUserData(String key, Object data,
			UserDataHandler handler) {
		// Returns the value stored under key before this call, or null, and the DOM calls the
		// handler on clone, import, rename, adoption or deletion.
		return documentFragment.setUserData(key, data, handler);
	}

	@ScriptAllowed
	@Override
	public Object getUserData(String key) {
		return documentFragment.getUserData(key);
	}

}
