/*
 * Exposes a DOM comment node to scripts by holding one wrapped Comment and forwarding each call to
 * it. Character-data calls and queries pass straight through, while calls that return nodes,
 * lists, attribute maps or the owner document wrap the result in the matching XOneDOM type. The
 * parent, first child, last child and next sibling go through wrapOrNull, so an absent node
 * reaches the script as null; the other node-returning calls wrap whatever comes back.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMComment implements Comment {
	/**
	 * The wrapped comment, set once by the constructor and never replaced; package access lets
	 * other classes in this package read it.
	 */
	final Comment comment;

	/**
	 * Keeps the reference as passed, without copying it or checking for null.
	 */
	public XOneDOMComment(final Comment comment) {
		this.comment = comment;
	}

    @Override
    @ScriptAllowed
	public String getData() throws DOMException {
		return comment.getData();
	}

    @Override
    @ScriptAllowed
	public void setData(String data) throws DOMException {
		comment.setData(data);
	}

    @Override
    @ScriptAllowed
	public int getLength() {
		return comment.getLength();
	}

    @Override
    @ScriptAllowed
	public String substringData(int offset, int count) throws DOMException {
		// For data "abcdef", substringData(2, 3) returns "cde"; an offset beyond the length raises
		// DOMException from the wrapped comment.
		return comment.substringData(offset, count);
	}

    @Override
    @ScriptAllowed
	public void appendData(String arg) throws DOMException {
		comment.appendData(arg);
	}

    @Override
    @ScriptAllowed
	public void insertData(int offset, String arg) throws DOMException {
		// For data "ac", insertData(1, "b") makes the data "abc".
		comment.insertData(offset, arg);
	}

    @Override
    @ScriptAllowed
	public void deleteData(int offset, int count) throws DOMException {
		// For "abcdef", deleteData(1, 2) leaves "adef"; a count running past the end deletes up to
		// the end.
		comment.deleteData(offset, count);
	}

    @Override
    @ScriptAllowed
	public void replaceData(int offset, int count, String arg) throws DOMException {
		// For "hello", replaceData(1, 3, "ipp") gives "hippo".
		comment.replaceData(offset, count, arg);
	}

    @Override
    @ScriptAllowed
	public String getNodeName() {
		return comment.getNodeName();
	}

    @Override
    @ScriptAllowed
	public String getNodeValue() throws DOMException {
		return comment.getNodeValue();
	}

    @Override
    @ScriptAllowed
	public void setNodeValue(String nodeValue) throws DOMException {
		comment.setNodeValue(nodeValue);
	}

    @Override
    @ScriptAllowed
	public short getNodeType() {
		return comment.getNodeType();
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getParentNode() {
    	// The parent is wrapped only when there is one, so scripts get null for a missing node,
    	// as with the child and next-sibling getters here.
    	return wrapOrNull(comment.getParentNode());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNodeList getChildNodes() {
		return new XOneDOMNodeList(comment.getChildNodes());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getFirstChild() {
		return wrapOrNull(comment.getFirstChild());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getLastChild() {
		return wrapOrNull(comment.getLastChild());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getPreviousSibling() {
		return new XOneDOMNode(comment.getPreviousSibling());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode getNextSibling() {
		return wrapOrNull(comment.getNextSibling());
	}

	/**
	 * Maps null to null and any other node to a fresh XOneDOMNode, so the getters that use it
	 * never hand scripts a wrapper around nothing.
	 */
	private static XOneDOMNode wrapOrNull(Node node) {
		return node == null ? null : new XOneDOMNode(node);
	}

    @Override
    @ScriptAllowed
	public XOneDOMNamedNodeMap getAttributes() {
		return new XOneDOMNamedNodeMap(comment.getAttributes());
	}

    @Override
    @ScriptAllowed
	public XOneDOMDocument getOwnerDocument() {
		return new XOneDOMDocument(comment.getOwnerDocument());
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode insertBefore(Node newChild, Node refChild) throws DOMException {
		return new XOneDOMNode(comment.insertBefore(newChild, refChild));
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode replaceChild(Node newChild, Node oldChild) throws DOMException {
		return new XOneDOMNode(comment.replaceChild(newChild, oldChild));
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode removeChild(Node oldChild) throws DOMException {
		return new XOneDOMNode(comment.removeChild(oldChild));
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode appendChild(Node newChild) throws DOMException {
		// The argument reaches the wrapped comment as given; only the returned node is wrapped,
		// and each call makes a new wrapper.
		return new XOneDOMNode(comment.appendChild(newChild));
	}

    @Override
    @ScriptAllowed
	public boolean hasChildNodes() {
		return comment.hasChildNodes();
	}

    @Override
    @ScriptAllowed
	public XOneDOMNode cloneNode(boolean deep) {
		// The copy is wrapped as a plain XOneDOMNode rather than as a comment wrapper.
		return new XOneDOMNode(comment.cloneNode(deep));
	}

    @Override
    @ScriptAllowed
	public void normalize() {
		comment.normalize();
	}

    @Override
    @ScriptAllowed
	public boolean isSupported(String feature, String version) {
		return comment.isSupported(feature, version);
	}

    @Override
    @ScriptAllowed
	public String getNamespaceURI() {
		return comment.getNamespaceURI();
	}

    @Override
    @ScriptAllowed
	public String getPrefix() {
		return comment.getPrefix();
	}

    @Override
    @ScriptAllowed
	public void setPrefix(String prefix) throws DOMException {
		comment.setPrefix(prefix);
	}

    @Override
    @ScriptAllowed
	public String getLocalName() {
		return comment.getLocalName();
	}

    @Override
    @ScriptAllowed
	public boolean hasAttributes() {
		return comment.hasAttributes();
	}

    @Override
    @ScriptAllowed
	public String getBaseURI() {
		return comment.getBaseURI();
	}

    @Override
    @ScriptAllowed
	public short compareDocumentPosition(Node other) throws DOMException {
		// The result is a bit mask of Node.DOCUMENT_POSITION_ flags.
		return comment.compareDocumentPosition(other);
	}

    @Override
    @ScriptAllowed
	public String getTextContent() throws DOMException {
		return comment.getTextContent();
	}

    @Override
    @ScriptAllowed
	public void setTextContent(String textContent) throws DOMException {
		comment.setTextContent(textContent);
	}

    @Override
    @ScriptAllowed
	public boolean isSameNode(Node other) {
		return comment.isSameNode(other);
	}

    @Override
    @ScriptAllowed
	public String lookupPrefix(String namespaceURI) {
		return comment.lookupPrefix(namespaceURI);
	}

    @Override
    @ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) {
		return comment.isDefaultNamespace(namespaceURI);
	}

    @Override
    @ScriptAllowed
	public String lookupNamespaceURI(String prefix) {
		return comment.lookupNamespaceURI(prefix);
	}

    @Override
    @ScriptAllowed
	public boolean isEqualNode(Node arg) {
		return comment.isEqualNode(arg);
	}

    @Override
    @ScriptAllowed
	public Object getFeature(String feature, String version) {
		return comment.getFeature(feature, version);
	}

    @Override
    @ScriptAllowed
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		// Returns the value previously held under key, or null when there was none.
		return comment.setUserData(key, data, handler);
	}

    @Override
    @ScriptAllowed
	public Object getUserData(String key) {
		return comment.getUserData(key);
	}
}
