/*
 * Parses a four-child tree, then reorders those same child objects with append, remove, insert and
 * replace, checking the order through their joined one-letter names. The last loop empties the
 * root and checks that it reports no children.
 */
package com.pelvera.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.pull.XmlDocumentPull;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlNodeTest {

	private static String names(IXmlNode node) {
		StringBuilder sb = new StringBuilder();
		for (IXmlNode child : node.getChildNodes())
			sb.append(child.getName());
		return sb.toString();
	}

	@Test
	public void childNodesFollowAddInsertReplaceAndRemove() throws Exception {
		XmlDocumentPull doc = new XmlDocumentPull();
		doc.Deserialize(RuntimeEnvironment.getApplication(), null, new ByteArrayInputStream("<r><a/><b/><c/><d/></r>".getBytes("UTF-8")), false);
		// The child objects are kept before any change so that the same instances can be put back
		// later.
		IXmlNode root = doc.getRootNode(), a = root.getChildNodes().get(0), b = root.getChildNodes().get(1);
		IXmlNode c = root.getChildNodes().get(2), d = root.getChildNodes().get(3);
		assertEquals("abcd", names(root));
		// createNode appends e after d, so removing a and d leaves bce.
		doc.createNode(root, "e");
		root.Remove(a);
		root.Remove(d);
		assertEquals("bce", names(root));
		// Trace from bce: a goes in before b (abce), d goes in after c (abcde), then a clone of d
		// takes c's place, giving abdde.
		root.InsertBefore(a, b);
		root.InsertAfter(d, c);
		root.replaceChild(c, d.clone());
		assertEquals("abdde", names(root));
		while (root.getChildren().size() > 0)
			root.Remove(root.getChildren().get(0));
		assertFalse(root.hasChildNodes());
	}
}
