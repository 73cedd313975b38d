/*
 * Exposes one XML document to the scripting runtime under the name xmldoc. Member names are
 * matched without regard to case. Invoke sends CreateNode to a node factory and RootNode to a read
 * or write of the document root. GetTypeInfo describes the same two members and caches each
 * description, and GetPropertyManager pairs that description with the call's arguments. Nodes
 * leave this class wrapped in XoneXmlObjectWrapper, and a node passed back in may be either a raw
 * XmlNode or such a wrapper.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.InvokeType;
import xone.interfaces.RuntimeParameterType;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

public class XoneXmlDocWrapper implements IRuntimeObject {
	private IScriptRuntime m_runtime;
	/**
	 * Taken from XmlDocument.getInstance() at construction; every root read, root write and node
	 * creation goes through this reference.
	 */
	private XmlDocument m_doc;
	/**
	 * Per-wrapper cache of member descriptions, keyed by lowercased member name and filled on
	 * demand by GetTypeInfo.
	 */
	private Hashtable<String, IRuntimeTypeInfo> m_typeinfo;
	
	public XoneXmlDocWrapper(IScriptRuntime runtime) {
		m_runtime=runtime;
		m_doc=XmlDocument.getInstance();
		m_typeinfo=new Hashtable<String, IRuntimeTypeInfo>();
	}
	

	@Override
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}

	@Override
	public Object Invoke(String member, int nCallType, Object[] args)
			throws Exception {
		// A member that matches neither name returns null instead of raising an error, unlike the
		// node wrapper, which throws.
		String strLower=member.toLowerCase();

		if (strLower.equals("createnode")) {
			return InternalCreateNode(member, args);
		} else if (strLower.equals("rootnode")) {
			return InternalGetRootNode(member, nCallType, args);
		}
		
		return null;
	}
	
	// nCallType 1 sets the root node from the argument, nCallType 2 returns the current root node
	private Object InternalGetRootNode(String member, int nCallType, Object[] args) throws Exception {
		switch(nCallType) {
		case InvokeType.INVOKE_TYPE_PROPERTY_SET:
			CheckNullParameters(member, args);
			CheckIncorrectParamCount(member, args, 1);
			IXmlNode curNode=null;
			
			// A script may pass either a raw node or a node wrapper, so a wrapper is unwrapped to
			// reach the node it holds.
			if (args[0] instanceof XmlNode) {
				curNode=(XmlNode)args[0];
			} else if (args[0] instanceof XoneXmlObjectWrapper) {
				curNode=((XoneXmlObjectWrapper)args[0]).getInnerNode();
			} else {
				throw new Exception("VBS Runtime Error. Type mismatch for argument (1): " + member);
			}
			
			m_doc.setRootNode(curNode);
			return null;
		case InvokeType.INVOKE_TYPE_PROPERTY_GET:
			// Each read builds a fresh wrapper, so two reads give distinct wrapper objects around
			// the same root; the root is wrapped without a null check.
			return new XoneXmlObjectWrapper(m_runtime, m_doc.getRootNode());
		}
		
		// Any other nCallType value, including 0, returns null without touching the document.
		return null;
	}

	private Object InternalCreateNode(String member, Object[] args) throws Exception {
		CheckNullParameters(member, args);
		CheckIncorrectParamCount(member, args, 1);

		String strName=StringUtils.SafeToString(args[0]);
		// The single argument becomes the node name through SafeToString and is passed with a null
		// first argument to createNode.
		IXmlNode curNode=m_doc.createNode(null, strName);
		return new XoneXmlObjectWrapper(m_runtime, curNode);
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String member) {
		String strLower=member.toLowerCase();
		
		// A description is built on first request and stored under the lowercased name, so
		// CreateNode and createnode share one entry; an unrecognized name returns null and nothing
		// is cached for it.
		if (m_typeinfo.containsKey(strLower)) {
			return m_typeinfo.get(strLower);
		} else {
			XoneVBSTypeInfoHolder tiMethod=null;
			
			if (strLower.equals("createnode")) {
				tiMethod=new XoneVBSTypeInfoHolder("CreateNode", RuntimeTypeInfoType.RTTI_FUNCTION);
				tiMethod.AddParam("name", RuntimeParameterType.RTTI_PARAM_STRING, false);
				m_typeinfo.put(strLower, tiMethod);
			} else if (strLower.equals("rootnode")) {
				tiMethod=new XoneVBSTypeInfoHolder("RootNode", RuntimeTypeInfoType.RTTI_PROPERTY);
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
	
	protected void CheckNullParameters(final String member, final Object[] args) throws Exception {
		// Must run before the count check, which reads args.length and would otherwise fail on a
		// null array.
		if (args==null) {
			throw new Exception(String.format("VBS Runtime Function. Missing parameters for '%s'", member));
		}
	}

	protected void CheckIncorrectParamCount(final String member, final Object[] args, final int nParamRequested) throws Exception {
		if (args.length!=nParamRequested) {
			throw new Exception(String.format("VBS Runtime Function. Incorrect paramete count for '%s'", member));
		}
	}

	protected void CheckIncorrectParamCount(final String member, final Object[] args, final int nParamRequestedMin, final int nParamRequestedMax) throws Exception {
		// Both bounds are inclusive: with min 1 and max 3, lengths 1 to 3 pass and lengths 0 or 4
		// throw.
		if ((args.length < nParamRequestedMin) || (args.length > nParamRequestedMax)) {
			throw new Exception(String.format("VBS Runtime Function. Incorrect paramete count for '%s'", member));
		}
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}


	@Override
	public String getName() {
		return "xmldoc";
	}


}
