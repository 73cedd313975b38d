/*
 * Wraps a W3C DOM node so a Rhino script can use it as both a Node and an Element, and wraps each
 * node, list, map, attribute or document it hands back in the matching script-facing type. At
 * construction, every method marked ScriptAllowed is bound as a named Rhino function property that
 * reflects into this instance, so a script's node.getAttribute("id") reaches the Java method.
 * Nodes passed in from scripts may themselves be wrappers, so innerNode unwraps them before a tree
 * change reaches the real document. Element-only calls go through cast and throw
 * ClassCastException on non-element nodes.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.UserDataHandler;

@TargetApi(8)
public class XOneDOMNode extends BaseFunction implements Node,Element
{

	/**
	 * Methods carrying ScriptAllowed, gathered once per class load and shared by every instance;
	 * addJavascriptFunctions reads this list to decide which names scripts can call.
	 */
	private static final ArrayList<Method> lstAllowedMethods;
	static
	{
		// Runs in the static initializer so the reflective scan happens once rather than per
		// wrapper, since a new wrapper is built for each node a script walks to.
		lstAllowedMethods = WrapReflection.<ScriptAllowed>SafeGetAnnotatedMethods(XOneDOMNode.class, ScriptAllowed.class);
	}

	/**
	 * The wrapped DOM node; every Node and Element method delegates to it, and innerNode reads it
	 * back to unwrap this wrapper.
	 */
	private final Node node;

	/**
	 * Binds the script functions right away, so a wrapper returned from any getter is callable
	 * from script without further setup.
	 */
	public XOneDOMNode(final Node node)
	{
		this.node = node;
		addJavascriptFunctions();
	}

	/**
	 * For each allowed Method, puts a property of the same name holding an anonymous BaseFunction
	 * whose call forwards the script's args to that method on this instance. Because putProperty
	 * replaces an existing value, two methods sharing a name would leave only the last one in list
	 * order bound.
	 */
	private void addJavascriptFunctions()
	{
		String name;
		for (final Method method : lstAllowedMethods)
		{
			name = method.getName();
			ScriptableObject.putProperty(this, name, new BaseFunction()
			{
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					// The loop variable is final, so each property captures its own method; the
					// target is XOneDOMNode.this rather than thisObj, so it does not depend on how
					// the script invoked the function.
					return WrapReflection.SafeInvoke(XOneDOMNode.this, method, args);
				}
			});
		}
	}

	/**
	 * Answers the childNodes property with a fresh XOneDOMNodeList on every read, so a script can
	 * index it as node.childNodes[0]; any other name falls back to the properties set in
	 * addJavascriptFunctions or to BaseFunction's own.
	 */
	@Override
	public Object get(String name, Scriptable start)
	{
		if(name.compareTo("childNodes") == 0)
			return getChildNodes();

		return super.get(name, start);
	}

	/**
	 * Keeps DOM's null for an absent parent, child or sibling, so a script sees null rather than a
	 * wrapper around null.
	 */
	static XOneDOMNode wrapOrNull(final Node n)
	{
		return n == null ? null : new XOneDOMNode(n);
	}

	/**
	 * Unwraps a script-facing wrapper to its underlying DOM node by reading each wrapper type's
	 * package-private field, so DOM calls such as appendChild receive the document's own node
	 * objects instead of the wrapper. A plain DOM node is returned as it is.
	 */
	static Node innerNode(final Node n)
	{
		if(n instanceof XOneDOMElement)
			return ((XOneDOMElement) n).element;
		if(n instanceof XOneDOMText)
			return ((XOneDOMText) n).textNode;
		if(n instanceof XOneDOMComment)
			return ((XOneDOMComment) n).comment;
		if(n instanceof XOneDOMCDATASection)
			return ((XOneDOMCDATASection) n).cdataSection;
		if(n instanceof XOneDOMProcessingInstruction)
			return ((XOneDOMProcessingInstruction) n).processingInstruction;
		if(n instanceof XOneDOMEntityReference)
			return ((XOneDOMEntityReference) n).entityReference;
		if(n instanceof XOneDOMDocumentFragment)
			return ((XOneDOMDocumentFragment) n).documentFragment;
		if(n instanceof XOneDOMAttr)
			return ((XOneDOMAttr) n).attribute;
		// A null n fails every instanceof test and comes back as null, which lets insertBefore
		// pass a null refChild through unchanged.
		return n instanceof XOneDOMNode ? ((XOneDOMNode) n).node : n;
	}

	@Override
	@ScriptAllowed
	public String getNodeName()
	{
		return node.getNodeName();
	}

	@Override
	@ScriptAllowed
	public String getNodeValue() throws DOMException
	{
		return node.getNodeValue();
	}

	@Override
	@ScriptAllowed
	public void setNodeValue(final String nodeValue) throws DOMException
	{
		node.setNodeValue(nodeValue);
	}

	@Override
	@ScriptAllowed
	public short getNodeType()
	{
		return node.getNodeType();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getParentNode()
	{
		return wrapOrNull(node.getParentNode());
	}

	/**
	 * Always returns a list wrapper, even when there are no children, so a script can read a
	 * length of 0 instead of meeting null.
	 */
	@Override
	@ScriptAllowed
	public XOneDOMNodeList getChildNodes()
	{
		return new XOneDOMNodeList(node.getChildNodes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getFirstChild()
	{
		return wrapOrNull(node.getFirstChild());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getLastChild()
	{
		return wrapOrNull(node.getLastChild());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getPreviousSibling()
	{
		return new XOneDOMNode(node.getPreviousSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getNextSibling()
	{
		return wrapOrNull(node.getNextSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNamedNodeMap getAttributes()
	{
		return new XOneDOMNamedNodeMap(node.getAttributes());
	}

	@Override
	@ScriptAllowed
	public String getAttribute(String name) {
		// Works on any node type without cast: a node with no attribute map, or one lacking the
		// named attribute, yields "" (for example, getAttribute("id") on a text node gives ""),
		// whereas the Element methods below throw for non-elements.
		final Node attr = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return attr == null ? "" : attr.getNodeValue();
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocument getOwnerDocument()
	{
		return new XOneDOMDocument(node.getOwnerDocument());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode insertBefore(final Node newChild, final Node refChild) throws DOMException {
		// Both arguments are unwrapped first; a null refChild stays null, which DOM treats as
		// appending at the end, and the inserted node is returned as a generic XOneDOMNode.
		return new XOneDOMNode(node.insertBefore(innerNode(newChild), innerNode(refChild)));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode replaceChild(final Node newChild, final Node oldChild) throws DOMException {
		return new XOneDOMNode(node.replaceChild(innerNode(newChild), innerNode(oldChild)));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode removeChild(final Node oldChild) throws DOMException {
		return new XOneDOMNode(node.removeChild(innerNode(oldChild)));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode appendChild(final Node newChild) throws DOMException {
		return new XOneDOMNode(node.appendChild(innerNode(newChild)));
	}

	@Override
	@ScriptAllowed
	public boolean hasChildNodes() {
		return node.hasChildNodes();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode cloneNode(boolean deep) {
		// deep true copies the whole subtree and false copies only this node; either way, the copy
		// comes back as a new generic wrapper.
		return new XOneDOMNode(node.cloneNode(deep));
	}

	@Override
	@ScriptAllowed
	public void normalize() {
		node.normalize();
	}

	@Override
	@ScriptAllowed
	public boolean isSupported(String feature, String version) {
		return node.isSupported(feature, version);
	}

	@Override
	@ScriptAllowed
	public String getNamespaceURI() {
		return node.getNamespaceURI();
	}

	@Override
	@ScriptAllowed
	public String getPrefix()
	{
		return node.getPrefix();
	}
	@Override
	@ScriptAllowed
	public void setPrefix(String prefix) throws DOMException {
		node.setPrefix(prefix);
	}

	@Override
	@ScriptAllowed
	public String getLocalName() {
		return node.getLocalName();
	}

	@Override
	@ScriptAllowed
	public boolean hasAttributes() {
		return node.hasAttributes();
	}

	@Override
	@ScriptAllowed
	public String getBaseURI() {
		return node.getBaseURI();
	}

	@Override
	@ScriptAllowed
	public short compareDocumentPosition(final Node other) throws DOMException {
		return node.compareDocumentPosition(other);
	}

	@Override
	@ScriptAllowed
	public String getTextContent() throws DOMException {
		return node.getTextContent();
	}

	@Override
	@ScriptAllowed
	public void setTextContent(String textContent) throws DOMException {
		node.setTextContent(textContent);
	}

	@Override
	@ScriptAllowed
	public boolean isSameNode(final Node other) {
		// Unwraps other first, so two distinct wrappers around one DOM node compare as the same
		// node.
		return node.isSameNode(innerNode(other));
	}

	@Override
	@ScriptAllowed
	public String lookupPrefix(String namespaceURI) {
		return node.lookupPrefix(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) {
		return node.isDefaultNamespace(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public String lookupNamespaceURI(String prefix) {
		return node.lookupNamespaceURI(prefix);
	}

	@Override
	@ScriptAllowed
	public boolean isEqualNode(final Node other) {
		return node.isEqualNode(other);
	}

	@Override
	@ScriptAllowed
	public Object getFeature(String feature, String version) {
		return node.getFeature(feature, version);
	}

	@Override
	@ScriptAllowed
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		return node.setUserData(key, data, handler);
	}

	@Override
	@ScriptAllowed
	public Object getUserData(String key) {
		return node.getUserData(key);
	}

	/**
	 * Gate for every Element method below: it returns the wrapped node as an Element, or throws
	 * for text, comment and other non-element nodes, so getTagName on a text node fails rather
	 * than returning a value.
	 */
	public Element cast() throws ClassCastException
	{
		if(!(node instanceof Element))
			throw new ClassCastException("The node is not an instance of Element");

		return (Element)node;
	}

	@Override
	@ScriptAllowed
	public String getTagName() {
		return cast().getTagName();
	}

	@Override
	@ScriptAllowed
	public void setAttribute(final String name, final String value) throws DOMException
	{
		cast().setAttribute(name, value);
	}

	@Override
	@ScriptAllowed
	public void removeAttribute(String name) throws DOMException {
		cast().removeAttribute(name);
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr getAttributeNode(String name) {
		// A missing attribute gives null here, not a wrapper and not the empty string that
		// getAttribute returns.
		final Attr attr = cast().getAttributeNode(name);
		return attr == null ? null : new XOneDOMAttr(attr);
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr setAttributeNode(final Attr newAttr) throws DOMException {
		return new XOneDOMAttr(cast().setAttributeNode(newAttr));
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr removeAttributeNode(final Attr oldAttr) throws DOMException {
		return new XOneDOMAttr(cast().removeAttributeNode(oldAttr));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getElementsByTagName(final String name) {
		// The list holds matching descendants in document order; "*" matches every element, as DOM
		// defines.
		return new XOneDOMNodeList(cast().getElementsByTagName(name));
	}

	@Override
	@ScriptAllowed
	public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
		return cast().getAttributeNS(namespaceURI, localName);
	}

	@Override
	@ScriptAllowed
	public void setAttributeNS(final String namespaceURI,final String qualifiedName,final String value) throws DOMException {
		 cast().setAttributeNS(namespaceURI, qualifiedName, value);
	}

	@Override
	@ScriptAllowed
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		cast().removeAttributeNS(namespaceURI, localName);
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr getAttributeNodeNS(final String namespaceURI,final String localName) throws DOMException {
		return new XOneDOMAttr(cast().getAttributeNodeNS(namespaceURI, localName));
	}

	@Override
	@ScriptAllowed
	public XOneDOMAttr setAttributeNodeNS(Attr newAttr) throws DOMException {
		return new XOneDOMAttr(cast().setAttributeNodeNS(newAttr));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
		return new XOneDOMNodeList(cast().getElementsByTagNameNS(namespaceURI, localName));
	}

	@Override
	@ScriptAllowed
	public boolean hasAttribute(String name) {
		return cast().hasAttribute(name);
	}

	@Override
	@ScriptAllowed
	public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
		 return cast().hasAttributeNS(namespaceURI, localName);
	}

	@Override
	@ScriptAllowed
	public XOneDOMTypeInfo getSchemaTypeInfo() {
		return new XOneDOMTypeInfo(cast().getSchemaTypeInfo());
	}

	@Override
	@ScriptAllowed
	public void setIdAttribute(final String name, final boolean isId) throws DOMException {
		cast().setIdAttribute(name, isId);
	}

	@Override
	@ScriptAllowed
	public void setIdAttributeNS(final String namespaceURI,final String localName,final boolean isId) throws DOMException {
		cast().setIdAttributeNS(namespaceURI, localName, isId);
	}

	@Override
	@ScriptAllowed
	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		cast().setIdAttributeNode(idAttr, isId);
	}

}
