/*
 * Wraps a DOM processing instruction for scripts, passing the target, the data and every Node
 * method straight to the held instruction. Node-valued results come back as XOneDOMNode,
 * XOneDOMNodeList, XOneDOMNamedNodeMap or XOneDOMDocument wrappers. Unlike XOneDOMNode, it binds
 * no Rhino functions itself and hands node arguments to the DOM as given, without innerNode. The
 * package-private field lets XOneDOMNode.innerNode reach the underlying instruction when this
 * wrapper is passed to a tree operation.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import android.annotation.TargetApi;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
@TargetApi(8)
public class XOneDOMProcessingInstruction implements ProcessingInstruction
{

	/**
	 * Package-private so XOneDOMNode.innerNode can unwrap this wrapper; it is final, so a wrapper
	 * always refers to the one instruction it was built with.
	 */
	final ProcessingInstruction processingInstruction;

	public XOneDOMProcessingInstruction(ProcessingInstruction processingInstruction) {
		this.processingInstruction = processingInstruction;
	}

	@Override
	@ScriptAllowed
	public String getTarget() {
		// The target is the name right after "<?" in the markup, for example xml-stylesheet in
		// <?xml-stylesheet href="a.xsl"?>.
		return processingInstruction.getTarget();
	}

	@Override
	@ScriptAllowed
	public String getData() {
		// The data is the text after the target up to "?>", for example href="a.xsl" in the markup
		// above.
		return processingInstruction.getData();
	}

	@Override
	@ScriptAllowed
	public void setData(String data) throws DOMException {
		processingInstruction.setData(data);
	}

	@Override
	@ScriptAllowed
	public String getNodeName()
	{
		return processingInstruction.getNodeName();
	}

	@Override
	@ScriptAllowed
	public String getNodeValue() throws DOMException
	{
		// DOM defines a processing instruction's node value as its data, so this returns the same
		// string as getData.
		return processingInstruction.getNodeValue();
	}

	@Override
	@ScriptAllowed
	public void setNodeValue(final String nodeValue) throws DOMException
	{
		processingInstruction.setNodeValue(nodeValue);
	}

	@Override
	@ScriptAllowed
	public short getNodeType()
	{
		return processingInstruction.getNodeType();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getParentNode()
	{
		// The parent comes back as a generic XOneDOMNode whatever its node type, so Element calls
		// on it go through XOneDOMNode.cast.
		return new XOneDOMNode(processingInstruction.getParentNode());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNodeList getChildNodes()
	{
		// Processing instructions have no children in DOM, so the wrapped list normally reports a
		// length of 0.
		return new XOneDOMNodeList(processingInstruction.getChildNodes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getFirstChild()
	{
		return new XOneDOMNode(processingInstruction.getFirstChild());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getLastChild()
	{
		return new XOneDOMNode(processingInstruction.getLastChild());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getPreviousSibling()
	{
		return new XOneDOMNode(processingInstruction.getPreviousSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode getNextSibling()
	{
		return new XOneDOMNode(processingInstruction.getNextSibling());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNamedNodeMap getAttributes()
	{
		return new XOneDOMNamedNodeMap(processingInstruction.getAttributes());
	}

	@Override
	@ScriptAllowed
	public XOneDOMDocument getOwnerDocument()
	{
		return new XOneDOMDocument(processingInstruction.getOwnerDocument());
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode insertBefore(final Node newChild, final Node refChild) throws DOMException {
		// Node arguments reach the DOM exactly as the caller passed them; this method does no
		// innerNode unwrapping, unlike XOneDOMNode.insertBefore.
		return new XOneDOMNode(processingInstruction.insertBefore(newChild, refChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode replaceChild(final Node newChild, final Node oldChild) throws DOMException {
		return new XOneDOMNode(processingInstruction.replaceChild(newChild, oldChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode removeChild(final Node oldChild) throws DOMException {
		return new XOneDOMNode(processingInstruction.removeChild(oldChild));
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode appendChild(final Node newChild) throws DOMException {
		return new XOneDOMNode(processingInstruction.appendChild(newChild));
	}

	@Override
	@ScriptAllowed
	public boolean hasChildNodes() {
		return processingInstruction.hasChildNodes();
	}

	@Override
	@ScriptAllowed
	public XOneDOMNode cloneNode(boolean deep) {
		// The copy comes back as a generic XOneDOMNode, not as another
		// XOneDOMProcessingInstruction, so getTarget and getData are no longer callable on it.
		return new XOneDOMNode(processingInstruction.cloneNode(deep));
	}

	@Override
	@ScriptAllowed
	public void normalize() {
		processingInstruction.normalize();
	}

	@Override
	@ScriptAllowed
	public boolean isSupported(String feature, String version) {
		return processingInstruction.isSupported(feature, version);
	}

	@ScriptAllowed
	@Override
	public String getNamespaceURI() {
		return processingInstruction.getNamespaceURI();
	}

	@Override
	@ScriptAllowed
	public String getPrefix()
	{
		return processingInstruction.getPrefix();
	}
	
	@Override
	@ScriptAllowed
	public void setPrefix(String prefix) throws DOMException {
		processingInstruction.setPrefix(prefix);
	}

	@Override
	@ScriptAllowed
	public String getLocalName() {
		return processingInstruction.getLocalName();
	}

	@Override
	@ScriptAllowed
	public boolean hasAttributes() {
		return processingInstruction.hasAttributes();
	}

	@Override
	@ScriptAllowed
	public String getBaseURI() {
		return processingInstruction.getBaseURI();
	}

	@Override
	@ScriptAllowed
	public short compareDocumentPosition(final Node other) throws DOMException {
		return processingInstruction.compareDocumentPosition(other);
	}

	@Override
	@ScriptAllowed
	public String getTextContent() throws DOMException {
		return processingInstruction.getTextContent();
	}

	@Override
	@ScriptAllowed
	public void setTextContent(String textContent) throws DOMException {
		processingInstruction.setTextContent(textContent);
	}

	@Override
	@ScriptAllowed
	public boolean isSameNode(final Node other) {
		return processingInstruction.isSameNode(other);
	}

	@Override
	@ScriptAllowed
	public String lookupPrefix(String namespaceURI) {
		return processingInstruction.lookupPrefix(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) {
		return processingInstruction.isDefaultNamespace(namespaceURI);
	}

	@Override
	@ScriptAllowed
	public String lookupNamespaceURI(String prefix) {
		return processingInstruction.lookupNamespaceURI(prefix);
	}

	@Override
	@ScriptAllowed
	public boolean isEqualNode(final Node other)
	{
		return processingInstruction.isEqualNode(other);
	}

	@Override
	@ScriptAllowed
	public Object getFeature(final String feature,final String version)
	{
		return processingInstruction.getFeature(feature, version);
	}

	@Override
	@ScriptAllowed
	public Object setUserData(final String key,final Object data,final UserDataHandler handler) {
		// Returns whatever object was previously stored under key on the underlying node, or null
		// if there was none.
		return processingInstruction.setUserData(key, data, handler);
	}

	@Override
	@ScriptAllowed
	public Object getUserData(final String key)
	{
		return processingInstruction.getUserData(key);
	}

}
