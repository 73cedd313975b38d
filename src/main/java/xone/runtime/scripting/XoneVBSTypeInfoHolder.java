/*
 * Describes a callable's name, type code and parameters, and decides whether a given argument
 * count fits them. Parameters sit in a Hashtable keyed by exact name, so AddParam with a repeated
 * name replaces the earlier entry and the count does not grow.
 */
package xone.runtime.scripting;

import java.util.Enumeration;
import java.util.Hashtable;

import xone.interfaces.IRuntimeParameterInfo;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeParameterType;

public class XoneVBSTypeInfoHolder implements IRuntimeTypeInfo {

	protected String m_strName;
	protected int m_type;

	protected Hashtable<String, IRuntimeParameterInfo> m_params;
	
	public XoneVBSTypeInfoHolder(String strName, int type) {
		m_strName = strName;
		m_type = type;
		m_params = new Hashtable<String, IRuntimeParameterInfo>();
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
	public Hashtable<String, IRuntimeParameterInfo> getParameters() {
		return m_params;
	}

	@Override
	public boolean SupportsParamCount(int count) {
		// Looks for any parameter of type RTTI_PARAM_ARRAY; prm stays null when none exists.
		IRuntimeParameterInfo prm = null;
		Enumeration<String> enkeys = m_params.keys();
		while (enkeys.hasMoreElements()) {
			String key = enkeys.nextElement();
			prm = m_params.get(key);
			if (prm.getType() == RuntimeParameterType.RTTI_PARAM_ARRAY) {
				break;
			}

			prm = null;
		}

		// More arguments than declared parameters fit only when a type-7 entry takes the rest.
		if (count > m_params.size()) {
			if (m_params.size() == 0) {
				return false;
			} else {
				return (prm != null);
			}
		} else if (count == m_params.size()) {
			// An exact match is accepted, including zero arguments for zero parameters.
			return true;
		} else {
			// Each optional parameter met lowers the count by one, and the call fits once that
			// equals the argument count. With 3 parameters, 2 of them optional, counts 2 and 1 are
			// accepted, 0 is not.
			int nCount = m_params.size();
			enkeys = m_params.keys();
			while (enkeys.hasMoreElements()) {
				String key = enkeys.nextElement();
				if (m_params.get(key).getOptional()) {
					nCount--;
					if (nCount == count) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public void AddParam(String strName, int type, boolean bOptional) {
		XoneVBSParamInfoHolder prm = new XoneVBSParamInfoHolder(strName,
				type, bOptional);
		m_params.put(strName, prm);
	}

	@Override
	public int getParamCount() {
		return m_params.size();
	}

}
