/*
 * Wraps a single IXmlNode for scripts, offering attribute reads and writes, selection of one or
 * several descendants, cloning, and child insertion and removal. Invoke lowercases the member name
 * and routes it to the ScriptAllowed methods, which can also be called directly. An unknown member
 * raises an exception that names this object through getName. Methods that take nodes accept
 * either another wrapper, unwrapped with getInnerNode, or a raw XmlNode. Node results come back in
 * new wrappers that share this runtime. GetTypeInfo lazily builds and caches member descriptions
 * for GetPropertyManager.
 */
package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.xml.XmlNode;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeParameterType;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
@SuppressWarnings("deprecation")
public class XoneXmlObjectWrapper implements IRuntimeObject {
	private IScriptRuntime m_runtime;
	private IXmlNode m_node;
	private Hashtable<String, IRuntimeTypeInfo> m_typeinfo;

	public XoneXmlObjectWrapper(IScriptRuntime runtime, IXmlNode node) {

		m_runtime=runtime;
		m_node=node;
		m_typeinfo=new Hashtable<String, IRuntimeTypeInfo>();
	}
	
	/**
	 * Lets other wrappers reach the wrapped node when this wrapper is passed as a script argument,
	 * for example to insertBeforeChild or to the document's RootNode setter.
	 */
	public IXmlNode getInnerNode() {
		return m_node;
	}

	@Override
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}

	@Override
	public Object Invoke(String member, int nCallType, Object[] args)
			throws Exception {
		String strLower=member.toLowerCase();

		if (strLower.equals("appendchild")) {
			return appendChild(args);
		} else if (strLower.equals("insertbeforechild")) {
			return insertBeforeChild(args);
		} else if (strLower.equals("insertafterchild")) {
			return insertAfterChild(args);
		} else if (strLower.equals("removechild")) {
			return removeChild(args);
		} else if (strLower.equals("selectsinglenode")) {
			return selectSingleNode(args);
		} else if (strLower.equals("selectnodes")) {
			return selectNodes(args);
		} else if (strLower.equals("clone")) {
			return clone(args);
		} else if (strLower.equals("setattribute")) {
			return setAttribute(args);
		} else if (strLower.equals("getattribute")) {
			return getAttribute(args);
		} else if (strLower.equals("getxml")) {
			return null;
		}

		// getName supplies the XmlNode prefix, so the message identifies the object type as well
		// as the member.
		throw new Exception(getName() + ": Función/método/propiedad " + member + " no implementada.");
	}
	
	@ScriptAllowed
	public Object setAttribute(Object... args) throws Exception {
		Utils.CheckNullParameters("SetAttribute", args);
		Utils.CheckIncorrectParamCount("SetAttribute", args, 2);

		String strAttrName=StringUtils.SafeToString(args[0]);
		// Both name and value are converted with SafeToString before reaching the node, so the
		// node always receives String values whatever the script passed.
		String strAttrValue=StringUtils.SafeToString(args[1]);
		m_node.setAttrValue(strAttrName, strAttrValue);

		return null;
	}

	@ScriptAllowed
	public String getAttribute(Object... args) throws Exception {
		Utils.CheckNullParameters("GetAttribute", args);
		Utils.CheckIncorrectParamCount("GetAttribute", args, 1);

		String strAttrName=StringUtils.SafeToString(args[0]);
		
		return m_node.getAttrValue(strAttrName);
	}
	
	@ScriptAllowed
	public XoneXmlObjectWrapper selectSingleNode(Object... args) throws Exception {
		Utils.CheckNullParameters("SelectSingleNode", args);
		// Accepts one to four arguments, read in order as node name, attribute, value and an
		// existence flag.
		Utils.CheckIncorrectParamRange("SelectSingleNode", args, 1, 4);

		String strNodeName=StringUtils.SafeToString(args[0]);
		String strNodeAttr=null;
		String strNodeValue=null;
		
		if (args.length>1) {
			strNodeAttr=StringUtils.SafeToString(args[1]);
		}
		
		if (args.length>2) {
			strNodeValue=StringUtils.SafeToString(args[2]);
		}

		IXmlNode curNode=null;
		
		// With four arguments the flag overload is used, and the value read above is not passed.
		// For example, ("item", "id", "x", True) calls SelectSingleNode("item", "id", true). With
		// one argument, both attribute and value reach the node as null.
		if (args.length > 3) {
			boolean bExists=NumberUtils.SafeToBool(args[3]);
			curNode = m_node.SelectSingleNode(strNodeName, strNodeAttr, bExists);
		} else {
			curNode = m_node.SelectSingleNode(strNodeName, strNodeAttr, strNodeValue);
		}

		// A miss gives the script null rather than a wrapper around null.
		if (curNode==null) return null;
		else return new XoneXmlObjectWrapper(m_runtime, curNode);
	}

	@ScriptAllowed
	public XoneXmlNodeListWrapper selectNodes(Object... args) throws Exception {
		Utils.CheckNullParameters("selectNodes", args);
		Utils.CheckIncorrectParamRange("selectNodes", args, 1, 3);

		String strNodeName=StringUtils.SafeToString(args[0]);

		// Exactly one argument selects by name alone, and three arguments add an attribute and
		// value filter. Two arguments pass the range check above but are rejected just below.
		if (args.length==1) {
			IXmlNodeList nodelist=m_node.SelectNodes(strNodeName);
			return new XoneXmlNodeListWrapper(m_runtime, nodelist);
		} else if (args.length < 3) {
			throw new IllegalArgumentException(("selectNodes" + "()" + ": Incorrect parameter count"));
		} else {
			String strNodeAttr=StringUtils.SafeToString(args[1]);
			String strNodeValue=StringUtils.SafeToString(args[2]);
			IXmlNodeList nodelist = m_node.SelectNodes(strNodeName, strNodeAttr, strNodeValue);
			return new XoneXmlNodeListWrapper(m_runtime, nodelist);
		}
		
	}
	
	@ScriptAllowed
	public XoneXmlObjectWrapper clone(Object... args) throws Exception {
		// The arguments are ignored. The copy comes from the node's own clone method and gets a
		// new wrapper.
		return new XoneXmlObjectWrapper(m_runtime, m_node.clone());
	}
	
	@ScriptAllowed
	public Object appendChild(Object... args) throws Exception {
		// Forwards the same arguments, so passing a second node makes AppendChild insert before
		// it, which matches the optional before parameter in its description.
		return insertBeforeChild(args);
	}

	@ScriptAllowed
	public Object insertBeforeChild(Object... args) throws Exception {
		Utils.CheckNullParameters("insertBeforeChild", args);

		if (args.length < 1) {
			throw new Exception("VBS Runtime Error. Invalid number of arguments for '" + "insertBeforeChild" + "'");
		}

		IXmlNode child=null;
		IXmlNode before=null;
		
		if (args[0] instanceof XoneXmlObjectWrapper) {
			child=((XoneXmlObjectWrapper)args[0]).getInnerNode();
		} else if (args[0] instanceof XmlNode) {
			child=(XmlNode)args[0];
		} else {
			throw new Exception("VBS Runtime Error. Type mismatch for '" + "insertBeforeChild" + "' (1)");
		}

		// Only a length of exactly two reads a reference node. Otherwise before stays null and the
		// child goes through addChild instead of positional insertion.
		if (args.length==2) {
			if (args[1] instanceof XoneXmlObjectWrapper) {
				before=((XoneXmlObjectWrapper)args[1]).getInnerNode();
			} else if (args[1] instanceof XmlNode) {
				before=(XmlNode)args[1];
			} else {
				throw new Exception("VBS Runtime Error. Type mismatch for '" + "insertBeforeChild" + "' (2)");
			}
		}

		if (before==null) {
			m_node.addChild(child, null, null, null);
		} else {
			m_node.InsertBefore(child, before);
		}

		// Returns the script's own first argument, wrapper or raw node, so the caller keeps the
		// same object identity it passed in.
		return args[0];
	}

	@ScriptAllowed
	public Object insertAfterChild(Object... args) throws Exception {
		String _method="insertAfterChild";
		Utils.CheckNullParameters(_method, args);

		if (args.length < 1) {
			throw new Exception("VBS Runtime Error. Invalid number of arguments for '" + _method + "'");
		}

		IXmlNode child=null;
		IXmlNode after=null;

		if (args[0] instanceof XoneXmlObjectWrapper) {
			child=((XoneXmlObjectWrapper)args[0]).getInnerNode();
		} else if (args[0] instanceof XmlNode) {
			child=(XmlNode)args[0];
		} else {
			throw new Exception("VBS Runtime Error. Type mismatch for '" + _method + "' (1)");
		}

		// Mirrors insertBeforeChild: only exactly two arguments supply a reference node, and
		// without one the child goes through addChild.
		if (args.length == 2) {
			if (args[1] instanceof XoneXmlObjectWrapper) {
				after=((XoneXmlObjectWrapper)args[1]).getInnerNode();
			} else if (args[1] instanceof XmlNode) {
				after=(XmlNode)args[1];
			} else {
				throw new Exception("VBS Runtime Error. Type mismatch for '" + _method + "' (2)");
			}
		}

		if (after==null) {
			m_node.addChild(child, null, null, null);
		} else {
			m_node.InsertAfter(child, after);
		}

		return args[0];
	}

	@ScriptAllowed
	public Object removeChild(Object... args) throws Exception {
		String _method = "removeChild";
		Utils.CheckNullParameters(_method, args);

		if (args.length < 1) {
			throw new Exception("VBS Runtime Error. Invalid number of arguments for '" + _method + "'");
		}

		IXmlNode child=null;

		if (args[0] instanceof XoneXmlObjectWrapper) {
			child=((XoneXmlObjectWrapper)args[0]).getInnerNode();
		} else if (args[0] instanceof XmlNode) {
			child=(XmlNode)args[0];
		} else {
			throw new Exception("VBS Runtime Error. Type mismatch for '" + _method + "' (1)");
		}

		// The result of Remove is handed back to the script unchanged.
		return m_node.Remove(child);
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String member) {
		String strLower=member.toLowerCase();

		// Descriptions are created on first request per lowercased name and reused afterward.
		// Names not listed below return null and are not cached.
		if (m_typeinfo.containsKey(strLower)) {
			return m_typeinfo.get(strLower);
		} else {
			XoneVBSTypeInfoHolder tiMethod=null;

			if (strLower.equals("appendchild")) {
				tiMethod=new XoneVBSTypeInfoHolder("AppendChild", RuntimeTypeInfoType.RTTI_FUNCTION);
				tiMethod.AddParam("child", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
				tiMethod.AddParam("before", RuntimeParameterType.RTTI_PARAM_OBJECT, true);
				m_typeinfo.put(strLower, tiMethod);
			} else if (strLower.equals("selectsinglenode")) {
				tiMethod=new XoneVBSTypeInfoHolder("SelectSingleNode", RuntimeTypeInfoType.RTTI_FUNCTION);
				tiMethod.AddParam("node", RuntimeParameterType.RTTI_PARAM_STRING, false);
				tiMethod.AddParam("attribute", RuntimeParameterType.RTTI_PARAM_STRING, true);
				tiMethod.AddParam("value", RuntimeParameterType.RTTI_PARAM_STRING, true);
				tiMethod.AddParam("exist", RuntimeParameterType.RTTI_PARAM_BOOLEAN, true);
				m_typeinfo.put(strLower, tiMethod);
			} else if (strLower.equals("selectnodes")) {
				tiMethod=new XoneVBSTypeInfoHolder("SelectNodes", RuntimeTypeInfoType.RTTI_FUNCTION);
				tiMethod.AddParam("node", RuntimeParameterType.RTTI_PARAM_STRING, false);
				tiMethod.AddParam("attribute", RuntimeParameterType.RTTI_PARAM_STRING, true);
				tiMethod.AddParam("value", RuntimeParameterType.RTTI_PARAM_STRING, true);
				m_typeinfo.put(strLower, tiMethod);
			} else if (strLower.equals("clone")) {
				tiMethod=new XoneVBSTypeInfoHolder("Clone", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_typeinfo.put(strLower, tiMethod);
			} else if (strLower.equals("setattribute")) {
				tiMethod=new XoneVBSTypeInfoHolder("SetAttribute", RuntimeTypeInfoType.RTTI_FUNCTION);
				tiMethod.AddParam("AttrName", RuntimeParameterType.RTTI_PARAM_STRING, false);
				tiMethod.AddParam("AttrValue", RuntimeParameterType.RTTI_PARAM_STRING, true);
				m_typeinfo.put(strLower, tiMethod);
			} else if (strLower.equals("getattribute")) {
				tiMethod=new XoneVBSTypeInfoHolder("GetAttribute", RuntimeTypeInfoType.RTTI_FUNCTION);
				tiMethod.AddParam("AttrName", RuntimeParameterType.RTTI_PARAM_STRING, false);
				m_typeinfo.put(strLower, tiMethod);
			} else if (strLower.equals("getxml")) {
				tiMethod=new XoneVBSTypeInfoHolder("GetXml", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_typeinfo.put(strLower, tiMethod);
			}

			return tiMethod;
		}
	}

	@Override
	public Object GetPropertyManager(String member, Object[] args)
			throws XoneScriptException {
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(member, this, m_runtime, GetTypeInfo(member));
		pm.setParameters(args);
		return pm;
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}
	@Override
	public String getName() {
		return "XmlNode";
	}

}
