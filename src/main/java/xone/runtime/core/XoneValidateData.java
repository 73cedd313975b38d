/*
 * Pairs a value under validation with an allow flag that stays false until setAllow changes it.
 */
package xone.runtime.core;

public class XoneValidateData {
	
	private Object m_data;
	private boolean m_allow;
	
	public XoneValidateData(Object data)
	{
		this.m_data = data;
	}
	
	public Object getValue()
	{
		return m_data;
	}
	
	public void setAllow(boolean bAllow)
	{
		m_allow = bAllow;
	}
	
	public boolean getAllow()
	{
		return m_allow;
	}	

}
