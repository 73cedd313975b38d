/*
 * Pairs a scope name with its XoneDataObject target, both set in the constructor and only read
 * afterwards.
 */
package xone.runtime.core;

public class EvalScope {

	private String m_strName;
	private XoneDataObject m_target;
	
	public EvalScope(String strName, XoneDataObject target) {
		m_strName = strName;
		m_target = target;
	}

	public String getName() {
		return m_strName;
	}

	public XoneDataObject getTarget() {
		return m_target;
	}
	
}
