/*
 * Carries the host of a script run: a collection or a data object, depending on which constructor
 * ran, while the other getter returns null. It also holds the run's local includes and a lazily
 * created table of named parameters. ExtractArguments turns a positional argument array into
 * entries of that table through SetParam.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import java.util.Hashtable;
import java.util.Vector;

import xone.scripting.vbscript.VbsScript;
import xone.utils.StringUtils;

public class ScriptContext
{
	private XoneDataObject m_object;
	private XoneDataCollection m_coll;
	private Hashtable<String,Object> m_lstParams;
	private Vector<VbsScript> m_lstLocalIncludes;

	public ScriptContext(XoneDataCollection coll){
		m_coll = coll;
		m_lstLocalIncludes = new Vector<VbsScript>();
	}

	public ScriptContext(XoneDataObject oMain){
		m_object = oMain;
		m_lstLocalIncludes = new Vector<VbsScript>();
	}

	public XoneDataObject getObjectHost() { return m_object; }

	public XoneDataCollection getCollectionHost() { return m_coll; }

	public Vector<VbsScript> getLocalIncludes() {
		return m_lstLocalIncludes;
	}

	public void SetParam(String sParamName, Object oParamValue)
	{
		// The table is created even when the name is empty. GetParams therefore returns null only
		// before the first call.
		if (m_lstParams == null)
			m_lstParams = new Hashtable<String,Object>();

		if (StringUtils.IsEmptyString(sParamName))
			return;

		// Hashtable rejects null values, so a null value removes the name instead.
		if (oParamValue != null)
			m_lstParams.put(sParamName, oParamValue);
		else
			m_lstParams.remove(sParamName);
	}

	public Hashtable<String,Object> GetParams()
	{
		return m_lstParams;
	}
	
	/**
	 * With no parent node, each plain argument gets a ParamN name.
	 */
	public void ExtractArguments(Object[] oaArgs) {
		ExtractArguments(null,oaArgs);
	}
	
	public void ExtractArguments(IXmlNode parent, Object[] oaArgs)
	{
		Object oParamValue;
		String sParamName;
		IXmlNodeList params = null;

		if (parent != null)
			params = parent.SelectNodes("param");

		for (int i=0;i<oaArgs.length;i++)
		{
			oParamValue = oaArgs[i];
			sParamName = null;
			// A name-value pair supplies its own name. Otherwise the name comes from the param
			// node at the same position, and failing that it defaults to Param1, Param2 and so on:
			// the third plain argument with no node becomes Param3.
			if(oParamValue instanceof CXoneNameValuePair) {
				CXoneNameValuePair np= (CXoneNameValuePair) oParamValue;
				
				sParamName = np.Name;
				oParamValue = np.Value;
			
			}
			else {
				if (params != null && i < (params.count()))
				{
					IXmlNode param = params.get(i);
					sParamName = param.getAttrValue("name");
				}
	
				if (StringUtils.IsEmptyString(sParamName))
				{
					sParamName = String.format("Param%d",i+1);
				}
			}	

			SetParam(sParamName,oParamValue);
		}
	} 
}
