/*
 * Base for named script items: it keeps a name, the runtime, and the scope that was current when
 * the item was built, and looks up member type info by name in an optional table. Without a
 * runtime the scope stays null.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

public abstract class XoneVBSItem implements IRuntimeObject
{
	protected Hashtable<String,IRuntimeTypeInfo> m_typeInfoList;
	protected String m_strName;
	protected IScriptRuntime m_runtime;
	protected IRuntimeScope m_scope;
	
	public XoneVBSItem(String pstrName, IRuntimeObject parent, IScriptRuntime runtime)
	{
		m_strName = pstrName;
		m_runtime = runtime;
		if (m_runtime != null)
		{
			// The scope is captured once here; later scope changes in the runtime do not reach
			// this item.
			m_scope = m_runtime.getCurrentScope();
		}
	}
	
	@Override
	public String getName()
	{
		return m_strName;
	}
	
	public void setName(String strName)
	{
		m_strName = strName;
	}
	
	@Override
	public IRuntimeScope getScope() 
	{
		return m_scope;
	}
		
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String memberName)
	{
		if (m_typeInfoList == null)
		{
			return null;
		}
		
		// Lookups use the lower-cased name, so they match only entries stored under lower-case
		// keys.
		String memberKey = memberName.toLowerCase();
		
		if (!m_typeInfoList.containsKey(memberKey))
		{
			return null;
		}
		
		return m_typeInfoList.get(memberKey);
	}
}
