/*
 * Each test loads a ScriptTestApp whose ontest node holds a JavaScript script, creates an Items
 * row and runs the node. It then reads the values the script stored with self.setValue. The
 * scripts exercise functions and loops, included files, a DOM parser and serializer, promises, and
 * how script errors and hidden Java classes surface as XOneJavascriptException.
 */
package com.pelvera.android.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvera.android.javascript.exceptions.XOneJavascriptException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.runtime.scripting.ScriptTestApp;

@RunWith(RobolectricTestRunner.class)
public class XOneJavascriptTest {

	/**
	 * The script is wrapped in CDATA so that quotes and angle brackets in it pass through the
	 * node's XML unparsed.
	 */
	private static XoneDataObject RunNode(String sScript) throws Exception {
		XoneDataObject obj = ScriptTestApp.Load("<ontest><script language=\"javascript\"><![CDATA[" + sScript + "]]></script></ontest>")
				.GetCollection("Items").CreateObject();
		obj.ExecuteNode("ontest");
		return obj;
	}

	@Test
	public void nodeLoopsCallsFunctionsAndSetsProperties() throws Exception {
		XoneDataObject obj = RunNode(
				"function twice(n) { return n * 2; }\n"
				+ "var s = 0;\n"
				+ "for (var i = 1; i <= 4; i++) s += twice(i);\n"
				+ "console.log('sum ' + s);\n"
				+ "self.setValue('TOTAL', s);\n"
				+ "self.setValue('NAME', appData.GetCollection('Items').getName() + '-' + self.getValue('TOTAL'));\n");
		// The loop adds twice(1..4) = 2 + 4 + 6 + 8 = 20.
		assertEquals(20, ((Number) obj.get("TOTAL")).intValue());
		// The collection name, a dash and the TOTAL just stored give "Items-20".
		assertEquals("Items-20", obj.get("NAME"));
	}

	@Test
	public void includeFileIsEvaluatedForTheNode() throws Exception {
		XoneApplication app = ScriptTestApp.Load("<ontest><include file=\"lib.js\" language=\"javascript\"/>"
				+ "<script language=\"javascript\">self.setValue('TOTAL', triple(5));</script></ontest>");
		// Written after the app loads but before the node runs, so the include must be read when
		// the node executes; triple(5) gives 15.
		ScriptTestApp.WriteFile("lib.js", "function triple(n) { return n * 3; }\n");
		XoneDataObject obj = app.GetCollection("Items").CreateObject();
		obj.ExecuteNode("ontest");
		assertEquals(15, ((Number) obj.get("TOTAL")).intValue());
	}

	@Test
	public void domParserAndSerializerRoundTrip() throws Exception {
		XoneDataObject obj = RunNode(
				"var doc = new DOMParser().parseFromString('<a><b x=\"1\">t</b></a>');\n"
				+ "doc.documentElement.firstChild.setAttribute('y', '2');\n"
				+ "self.setValue('NAME', new XMLSerializer().serializeToString(doc));\n");
		String sXml = (String) obj.get("NAME");
		// Checked with contains, so any declaration the serializer puts around the element does
		// not matter.
		assertTrue(sXml, sXml.contains("<b x=\"1\" y=\"2\">t</b>"));
	}

	@Test
	public void domNodesWalkedAndMovedByScript() throws Exception {
		XoneDataObject obj = RunNode(
				"var doc = new DOMParser().parseFromString('<a><b/><c/></a>'), root = doc.getDocumentElement(), s = '';\n"
				+ "for (var n = root.getFirstChild(); n != null; n = n.getNextSibling()) s += n.getNodeName() + (n.getFirstChild() == null ? ',' : '+');\n"
				+ "var l = root.getChildNodes(); s += l[1].getNodeName() + typeof l[2];\n"
				+ "var b = root.getFirstChild(); b.appendChild(b.getNextSibling()); s += new XMLSerializer().serializeToString(doc);\n"
				+ "root.appendChild(b.getFirstChild()); s += b.getNextSibling().isSameNode(root.getLastChild());\n"
				+ "self.setValue('NAME', s + new XMLSerializer().serializeToString(doc));\n");
		// Walking: b and c have no children, giving "b,c,"; l[1] is c and l[2] is past the two
		// children, so typeof gives "undefined". Appending c into b moves it, which the first
		// serialization shows. Moving it back makes it root's last child, b's next sibling is that
		// same c, giving "true", and the tree is back as it began.
		assertEquals("b,c,cundefined<a><b><c/></b></a>true<a><b/><c/></a>", obj.get("NAME"));
	}

	@Test
	public void domTreeBuiltFromCreatedElements() throws Exception {
		XoneDataObject obj = RunNode(
				"var doc = new DOMParser().parseFromString('<a/>'), b = doc.createElement('b');\n"
				+ "doc.replaceChild(b, doc.getDocumentElement()); b.appendChild(doc.createElement('c'));\n"
				+ "doc.renameNode(b.getFirstChild(), null, 'd');\n"
				+ "b.appendChild(doc.importNode(new DOMParser().parseFromString('<e/>').getDocumentElement(), true));\n"
				+ "var f = doc.createDocumentFragment(), c = doc.createElement('c'); f.appendChild(c); f.insertBefore(doc.createElement('x'), c);\n"
				+ "f.replaceChild(doc.createElement('y'), f.getFirstChild()); f.removeChild(c);\n"
				+ "var s = f.getFirstChild().getNodeName() + (f.getFirstChild().getNextSibling() == null) + f.isSameNode(f.getFirstChild().getParentNode());\n"
				+ "b.appendChild(doc.createTextNode('t')); b.appendChild(doc.createComment('m')); b.appendChild(doc.createProcessingInstruction('p', 'q')); b.appendChild(doc.createEntityReference('r')); b.appendChild(f);\n"
				+ "var k = doc.createAttribute('k'); k.setValue('v'); b.setAttributeNode(k); b.setAttributeNode(doc.createAttribute('z')); b.removeAttributeNode(b.getAttributeNode('z'));\n"
				+ "self.setValue('NAME', s + new XMLSerializer().serializeToString(doc));\n");
		// In the fragment, x is inserted before c, then replaced by y, then c is removed, leaving
		// only y: "y", then "true" for no next sibling and "true" for its parent being the
		// fragment. b replaced a as the root, and its attribute z was added and removed, leaving
		// only k="v".
		assertEquals("ytruetrue<b k=\"v\"><d/><e/>t<!--m--><?p q?>&r;<y/></b>", obj.get("NAME"));
	}

	@Test
	public void promiseResolves() throws Exception {
		// One script shared by every row: resolve with 7 and store 7 * 3 in TOTAL.
		XoneApplication app = ScriptTestApp.Load("<ontest><script language=\"javascript\"><![CDATA["
				+ "new Promise(function(resolve, reject) { resolve(7); })"
				+ ".then(function(v) { self.setValue('TOTAL', v * 3); });\n]]></script></ontest>");
		// the chain runs on the promises' own worker thread, racing the script that attaches then():
		// many chains, so that a then() run before its promise settles shows
		List<XoneDataObject> lstObjects = new ArrayList<>();
		for (int i = 0; i < 50; i++) {
			lstObjects.add(app.GetCollection("Items").CreateObject());
			lstObjects.get(i).ExecuteNode("ontest");
		}
		for (XoneDataObject obj : lstObjects) {
			// Waits up to 50 x 100 ms for each row until TOTAL is a non-zero number, then expects
			// 21.
			for (int i = 0; i < 50 && !(obj.get("TOTAL") instanceof Number && ((Number) obj.get("TOTAL")).intValue() != 0); i++)
				Thread.sleep(100);
			assertEquals(21, ((Number) obj.get("TOTAL")).intValue());
		}
	}

	@Test
	public void errorsSurfaceWithTheirLine() throws Exception {
		try {
			RunNode("var a = 1;\nvar b = a.nothing.more;\n");
			fail("script error expected");
		} catch (XOneJavascriptException e) {
			assertEquals(2, e.getCause().lineNumber());
			assertTrue(e.getMessage(), e.getMessage().contains("Line: var b = a.nothing.more;"));
		}
		// The class shutter hides classes without @ScriptAllowed
		try {
			// java.lang.Runtime is not exposed to scripts, so even this first line fails with a
			// script exception.
			RunNode("var r = java.lang.Runtime.getRuntime();\n");
			fail("shutter expected");
		} catch (XOneJavascriptException e) {
			assertEquals(1, e.getCause().lineNumber());
		}
	}
}
