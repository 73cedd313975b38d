package com.pelvera.android.javascript.objects.xml.parser;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Script view of a DOM node list. Items come back wrapped, and scripts can index the list as an
 * array through get(int, Scriptable).
 */
public class XOneDOMNodeList extends BaseFunction implements NodeList
{

	private final NodeList nodeList;

	public XOneDOMNodeList(NodeList nodeList) {
		this.nodeList = nodeList;
	}

	@Override
	public XOneDOMNode item(final int index) {
		return new XOneDOMNode(nodeList.item(index));
	}

	@Override
	public int getLength() {
		return nodeList.getLength();
	}

	/**
	 * Rhino calls this for numeric property access such as list[0]. The scope is ignored and the
	 * item is wrapped like item(); an index past the end gives NOT_FOUND, so the script reads
	 * undefined.
	 */
	@Override
	public Object get(int index, Scriptable scope)
	{
		final Node node = nodeList.item(index);
		return node == null ? NOT_FOUND : new XOneDOMNode(node);
	}

}
