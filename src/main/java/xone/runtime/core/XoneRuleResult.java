/*
 * Carries the boolean outcome of a rule check together with an optional corrected value; negate
 * flips the outcome in place.
 */
package xone.runtime.core;

public class XoneRuleResult {
	boolean m_bResult;
	Object m_correctValue;
	
	public boolean getRuleResult(){
		return m_bResult;
	}
	public void setRuleResult(boolean m_bResult) {
		this.m_bResult = m_bResult;
	}
	public void negate() {
		m_bResult = !m_bResult;
	}
	public Object getCorrectValue(){
		return m_correctValue;
	}
	public void setCorrectValue(Object m_correctValue){
		this.m_correctValue = m_correctValue;
	}
}
