package com.pelvera.android.javascript.objects.xml.serializer;

import com.pelvera.android.javascript.objects.xml.parser.XOneDOMDocument;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Script XMLSerializer: turns a node made by DOMParser (or any DOM node) back into XML text. The
 * tree is walked through the Node interface, so the XOneDOM wrappers serialize like plain nodes.
 */
@ScriptAllowed
public class NativeXMLSerializer extends BaseFunction {
	private IXoneAndroidApp app;
	private static final ArrayList<Method> lstScriptAllowedMethods =
			WrapReflection.SafeGetAnnotatedMethods(NativeXMLSerializer.class, ScriptAllowed.class);

	public NativeXMLSerializer(IXoneAndroidApp app) {
		this.app = app;
		this.addJavascriptFunctions();
	}

	/**
	 * Called from JS as a constructor, it returns a new serializer bound to the same app.
	 */
	@Override
	public Object call(final Context cx, final Scriptable scope, final Scriptable thisObj, final Object[] args) {
		return new NativeXMLSerializer(app);
	}

	private void addJavascriptFunctions() {
		if (lstScriptAllowedMethods.size() <= 0) {
			return;
		}

		for (final Method method : lstScriptAllowedMethods) {
			ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {

				@Override
				public Object call(final Context cx, final Scriptable scope,
						final Scriptable thisObj, final Object[] args) {
					return RuntimeObjectTools.invokeJsMethod(NativeXMLSerializer.this, method, args);
				}
			});
		}
	}

	/**
	 * No XML declaration is written; an element without children is written as an empty tag.
	 */
	@ScriptAllowed
	public String serializeToString(final Object ...args) {
		Utils.CheckNullParameters("SerializeToString", args);
		Utils.CheckIncorrectParamCount("SerializeToString", args, 1);

		Object node = args[0];
		// A Java object may reach here wrapped by Rhino
		if (node instanceof Wrapper) {
			node = ((Wrapper) node).unwrap();
		}
		if (node instanceof XOneDOMDocument) {
			node = ((XOneDOMDocument) node).getWrappedDocument();
		}
		if (!(node instanceof Node)) {
			throw new IllegalArgumentException(
					"SerializeToString" + "(): Argument is not an XML node");
		}

		final StringBuilder sb = new StringBuilder();
		serializeNode((Node) node, sb);
		return sb.toString();
	}

	private static void serializeNode(final Node node, final StringBuilder sb) {
		switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				sb.append('<').append(node.getNodeName());
				final NamedNodeMap attributes = node.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					final Node attribute = attributes.item(i);
					sb.append(' ').append(attribute.getNodeName()).append("=\"");
					appendEscaped(sb, attribute.getNodeValue(), true);
					sb.append('"');
				}
				if (!node.hasChildNodes()) {
					sb.append("/>");
					break;
				}
				sb.append('>');
				serializeChildren(node, sb);
				sb.append("</").append(node.getNodeName()).append('>');
				break;
			case Node.TEXT_NODE:
				appendEscaped(sb, node.getNodeValue(), false);
				break;
			case Node.CDATA_SECTION_NODE:
				sb.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
				break;
			case Node.COMMENT_NODE:
				sb.append("<!--").append(node.getNodeValue()).append("-->");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				sb.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
				break;
			case Node.ENTITY_REFERENCE_NODE:
				sb.append('&').append(node.getNodeName()).append(';');
				break;
			case Node.DOCUMENT_TYPE_NODE:
				sb.append("<!DOCTYPE ").append(node.getNodeName());
				// A generic node wrapper does not carry the identifiers
				if (node instanceof DocumentType) {
					final String sPublicId = ((DocumentType) node).getPublicId();
					final String sSystemId = ((DocumentType) node).getSystemId();
					if (sPublicId != null)
						sb.append(" PUBLIC \"").append(sPublicId).append('"');
					else if (sSystemId != null)
						sb.append(" SYSTEM");
					if (sSystemId != null)
						sb.append(" \"").append(sSystemId).append('"');
				}
				sb.append('>');
				break;
			default:
				// Document and document fragment: their children only
				serializeChildren(node, sb);
				break;
		}
	}

	private static void serializeChildren(final Node node, final StringBuilder sb) {
		final NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			serializeNode(children.item(i), sb);
		}
	}

	/**
	 * Attribute values also escape quotes and line breaks and tabs, so they read back unchanged.
	 */
	private static void appendEscaped(final StringBuilder sb, final String sText, final boolean bAttribute) {
		for (int i = 0; i < sText.length(); i++) {
			final char c = sText.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
				case '\n':
				case '\r':
				case '\t':
					if (bAttribute)
						sb.append("&#").append((int) c).append(';');
					else
						sb.append(c);
					break;
				default:
					sb.append(c);
					break;
			}
		}
	}
}
