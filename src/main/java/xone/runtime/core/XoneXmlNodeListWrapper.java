/*
 * Wraps an IXmlNodeList so scripts can read its size and fetch one node at a time as an
 * XoneXmlObjectWrapper. Calls arrive either through Invoke, where count and getcount both give the
 * size and get gives one element, or directly through the ScriptAllowed methods, which share those
 * same implementations. The constructor refuses a null list, so every later method uses the list
 * without checking it.
 */
package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNodeList;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;

@ScriptAllowed
public class XoneXmlNodeListWrapper implements IRuntimeObject {
	private IScriptRuntime m_runtime;
	private IXmlNodeList mWrappedNodeList;
	private Hashtable<String, IRuntimeTypeInfo> m_typeinfo;
	
	public XoneXmlNodeListWrapper(IScriptRuntime runtime, IXmlNodeList nl) {
		if (nl==null) {
			// A null list, such as one returned from a node selection, fails here at construction
			// rather than at first use.
			throw new NullPointerException("Source == null");
		} else {
			m_runtime=runtime;
			mWrappedNodeList=nl;
			m_typeinfo=new Hashtable<String, IRuntimeTypeInfo>();
		}
	}

	@Override
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}

	@Override
	public Object Invoke(String member, int nCallType, Object[] args) throws Exception {
		String strLower=member.toLowerCase();
		
		if (strLower.equals("count")) {
			return getCount();
		} else if (strLower.equals("getcount")) {
			return getCount();
		} else if (strLower.equals("get")) {
			return get(args);
		}
				
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String member) {
		String strLower=member.toLowerCase();
		
		if (m_typeinfo.containsKey(strLower)) {
			return m_typeinfo.get(strLower);
		} else {
			XoneVBSTypeInfoHolder tiMethod=null;
			
			// Count and GetCount get identical descriptions, but each is cached under its own
			// lowercased key.
			if ((strLower.equals("count")) || (strLower.equals("getcount"))) {
				tiMethod=new XoneVBSTypeInfoHolder("Count", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_typeinfo.put(strLower, tiMethod);
			} else if (strLower.equals("get")) {
				tiMethod=new XoneVBSTypeInfoHolder("SelectSingleNode", RuntimeTypeInfoType.RTTI_FUNCTION);
				tiMethod.AddParam("index", 6, false);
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
	
	@ScriptAllowed
	public int count() {
		return getCount();
	}
	
	@ScriptAllowed
	public int getCount() {
		return mWrappedNodeList.count();
	}
	
	@ScriptAllowed
	public XoneXmlObjectWrapper get(Object... args) throws Exception {
		Utils.CheckNullParameters("Get", args);
		Utils.CheckIncorrectParamCount("Get", args, 1);

		// The value -1 is both the fallback handed to SafeToInt and the value rejected below, so
		// an explicit index of -1 is refused too; any other value, including other negatives, goes
		// straight to the wrapped list.
		int nIndex = NumberUtils.SafeToInt(args[0], -1);
		
		if (nIndex==-1) {
			throw new Exception("Get()" + ": Invalid index");
		}
		
		// The element is wrapped with the same runtime this list wrapper holds.
		return new XoneXmlObjectWrapper(m_runtime, mWrappedNodeList.get(nIndex));
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}
	
	@Override
	public String getName() {
		return "XmlNodeList";
	}

}
