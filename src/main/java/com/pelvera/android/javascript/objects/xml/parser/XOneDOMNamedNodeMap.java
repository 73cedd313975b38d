/*
 * Wraps a NamedNodeMap, such as the attribute set of an element, and forwards each lookup,
 * insertion and removal to it. Each node that comes back is placed in a new XOneDOMNode.
 */
package com.pelvera.android.javascript.objects.xml.parser;

import com.pelvera.annotations.ScriptAllowed;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

@ScriptAllowed
public class XOneDOMNamedNodeMap implements NamedNodeMap{
	private final NamedNodeMap namedNodeMap; 
	
	public XOneDOMNamedNodeMap (NamedNodeMap namedNodeMap){
		this.namedNodeMap = namedNodeMap;
	}
	
	@ScriptAllowed
	@Override
	public XOneDOMNode getNamedItem(String name) {
		return new XOneDOMNode(this.namedNodeMap.getNamedItem(name));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode setNamedItem(Node arg) throws DOMException {
		return new XOneDOMNode(this.namedNodeMap.setNamedItem(arg));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode removeNamedItem(String name) throws DOMException {
		// Per DOM, the delegate throws DOMException NOT_FOUND_ERR when no item has this name, and
		// the exception propagates unchanged.
		return new XOneDOMNode(this.namedNodeMap.removeNamedItem(name));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode item(int index) {
		// Valid positions run from 0 to getLength() minus one. For a map of 3 items, item(2) is
		// the last. Per DOM, the order of the items carries no meaning.
		return new XOneDOMNode(this.namedNodeMap.item(index));
	}

	@ScriptAllowed
	@Override
	public int getLength() {
		return this.namedNodeMap.getLength();
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode getNamedItemNS(String namespaceURI, String localName) throws DOMException {
		return new XOneDOMNode(this.namedNodeMap.getNamedItemNS(namespaceURI, localName));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode setNamedItemNS(Node arg) throws DOMException {
		return new XOneDOMNode(this.namedNodeMap.setNamedItemNS(arg));
	}

	@ScriptAllowed
	@Override
	public XOneDOMNode removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		return new XOneDOMNode(this.namedNodeMap.removeNamedItemNS(namespaceURI, localName));
	}

}
