/*
 * Holds one declared parameter's name, type code and optional flag, set by the package-private
 * constructor and read back through the parameter-info interface.
 */
package xone.runtime.scripting;

import xone.interfaces.IRuntimeParameterInfo;

public class XoneVBSParamInfoHolder implements IRuntimeParameterInfo {

	protected boolean m_bOptional;
	protected String m_strName;
	protected int m_type;

	XoneVBSParamInfoHolder(String strName, int type, boolean bOptional) {
		m_bOptional = bOptional;
		m_strName = strName;
		m_type = type;
	}
	
	@Override
	public String getName() {
		return m_strName;
	}

	@Override
	public int getType() {
		return m_type;
	}

	@Override
	public boolean getOptional() {
		return m_bOptional;
	}

}
