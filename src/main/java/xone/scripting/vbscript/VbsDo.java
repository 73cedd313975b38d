/*
 * Base for Do loops: it holds the loop condition and a body block that subclasses execute, and
 * Dump prints both when they are present.
 */
package xone.scripting.vbscript;

import xone.interfaces.ExecuteItem;

// Base class for "Do" loop blocks
public abstract class VbsDo extends ExecuteItem
{
	protected ExpressionItem m_expression = null;
	protected VbsBlock m_body = null;

	public VbsDo(int startLine) {super(startLine);}
	
	public void AddBody(ExecuteItem Line)
	{
		// The body is created on the first added line and starts one line after the loop; until
		// then it is null, and null lines are dropped by the block.
		if (m_body == null) m_body = new VbsBlock(codeLine + 1);
		m_body.Add(Line);
	}

	public void setExpression(ExpressionItem value)
	{
		m_expression = value;
	}

	public ExpressionItem getExpression()
	{
		return m_expression;
	}

	public void Dump(int indent)
	{
		// Generate "leader" spaces
		String cLeader = GenerateLeader(indent);
		String String = cLeader + "CVbsDo<" + hashCode() + ">\r\n";
		System.out.print(String);
		if (m_expression != null)
		{
			String = cLeader + "\tExpression:\r\n";
			System.out.print(String);
			m_expression.Dump(indent + 2);
		}
		if (m_body != null)
		{
			String = cLeader + "\tCode:\r\n";
			System.out.print(String);
			m_body.Dump(indent + 2);
		}
	}
}
