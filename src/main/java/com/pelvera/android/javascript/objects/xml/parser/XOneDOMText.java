/*
 * Declares the full Text interface for scripts, with each method marked ScriptAllowed, around a
 * held Text node. No method body reads textNode: each one returns a fixed value (null, 0 or false)
 * or does nothing, so getData() gives null and getLength() gives 0 whatever text the node holds.
 * The held node is reached through the package-private field, which XOneDOMNode.innerNode reads to
 * hand the real text node to DOM operations such as appendChild.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

@ScriptAllowed
public class XOneDOMText implements Text
{

	/**
	 * Package-private so XOneDOMNode.innerNode can unwrap this wrapper to the DOM text node.
	 */
	final Text textNode;

	public XOneDOMText(Text textNode) {
		this.textNode = textNode;
	}

	/**
	 * Return types here stay the plain DOM interfaces (Node, NodeList, Document), unlike the
	 * XOneDOM wrapper types that XOneDOMNode and XOneDOMProcessingInstruction return.
	 */
	@ScriptAllowed
	public Node appendChild(Node newChild) throws DOMException { return null; }
	@ScriptAllowed
	public void appendData(String data) throws DOMException { }
	@ScriptAllowed
	public Node cloneNode(boolean deep) { return null; }
	@ScriptAllowed
	public short compareDocumentPosition(Node other) throws DOMException { return 0; }
	@ScriptAllowed
	public void deleteData(int offset, int count) throws DOMException { }
	@ScriptAllowed
	public NamedNodeMap getAttributes() { return null; }
	@ScriptAllowed
	public String getBaseURI() { return null; }
	@ScriptAllowed
	public NodeList getChildNodes() { return null; }
	@ScriptAllowed
	public String getData() throws DOMException { return null; }
	@ScriptAllowed
	public Object getFeature(String feature, String version) { return null; }
	@ScriptAllowed
	public Node getFirstChild() { return null; }
	@ScriptAllowed
	public Node getLastChild() { return null; }
	@ScriptAllowed
	public int getLength() { return 0; }
	@ScriptAllowed
	public String getLocalName() { return null; }
	@ScriptAllowed
	public String getNamespaceURI() { return null; }
	@ScriptAllowed
	public Node getNextSibling() { return null; }
	@ScriptAllowed
	public String getNodeName() { return null; }
	/**
	 * The value 0 is not one of the DOM node type constants, which start at 1 for ELEMENT_NODE, so
	 * script code that branches on the node type matches none of them.
	 */
	@ScriptAllowed
	public short getNodeType() { return 0; }
	@ScriptAllowed
	public String getNodeValue() throws DOMException { return null; }
	@ScriptAllowed
	public Document getOwnerDocument() { return null; }
	@ScriptAllowed
	public Node getParentNode() { return null; }
	@ScriptAllowed
	public String getPrefix() { return null; }
	@ScriptAllowed
	public Node getPreviousSibling() { return null; }
	@ScriptAllowed
	public String getTextContent() throws DOMException { return null; }
	@ScriptAllowed
	public Object getUserData(String key) { return null; }
	@ScriptAllowed
	public String getWholeText() { return null; }
	@ScriptAllowed
	public boolean hasAttributes() { return false; }
	@ScriptAllowed
	public boolean hasChildNodes() { return false; }
	@ScriptAllowed
	public Node insertBefore(Node newChild, Node refChild) throws DOMException { return null; }
	@ScriptAllowed
	public void insertData(int offset, String data) throws DOMException {  }
	@ScriptAllowed
	public boolean isDefaultNamespace(String namespaceURI) { return false; }
	@ScriptAllowed
	public boolean isElementContentWhitespace() { return false; }
	@ScriptAllowed
	public boolean isEqualNode(Node other) { return false; }
	@ScriptAllowed
	public boolean isSameNode(Node other) { return false; }
	@ScriptAllowed
	public boolean isSupported(String feature, String version) { return false; }
	@ScriptAllowed
	public String lookupNamespaceURI(String prefix) { return null; }
	@ScriptAllowed
	public String lookupPrefix(String namespaceURI) { return null; }
	@ScriptAllowed
	public void normalize() { }
	@ScriptAllowed
	public Node removeChild(Node oldChild) throws DOMException { return null; }
	@ScriptAllowed
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException { return null; }
	@ScriptAllowed
	public void replaceData(int offset, int count, String data) throws DOMException { }
	@ScriptAllowed
	public Text replaceWholeText(String content) throws DOMException { return null; }
	@ScriptAllowed
	public void setData(String data) throws DOMException { }
	@ScriptAllowed
	public void setNodeValue(String nodeValue) throws DOMException { }
	@ScriptAllowed
	public void setPrefix(String prefix) throws DOMException { }
	@ScriptAllowed
	public void setTextContent(String textContent) throws DOMException { }
	@ScriptAllowed
	public Object setUserData(String key, Object data, UserDataHandler handler) { return null; }
	@ScriptAllowed
	public Text splitText(int offset) throws DOMException { return null; }
	@ScriptAllowed
	public String substringData(int offset, int count) throws DOMException { return null; }
	
}
