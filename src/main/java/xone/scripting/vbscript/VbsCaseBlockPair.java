/*
 * Pairs one case expression with the block of code it selects.
 */
package xone.scripting.vbscript;

public class VbsCaseBlockPair
{
	public ExpressionItem	m_exp;
	public VbsBlock			m_code;
	public VbsCaseBlockPair(ExpressionItem exp, VbsBlock bl)
	{
		m_exp = exp;
		m_code = bl;
	}
}
