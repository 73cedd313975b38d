/*
 * Holds one formula bound to a host object, its last computed value, a dirty flag and a
 * manual-reset event. Evaluate fills the formula's field and string-literal tokens from the host
 * and stores the parser's result. Its finally block clears dirty and sets the event even when
 * evaluation throws, so waiters in waitUntilReady are released either way.
 */
package com.pelvera.layout;

import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParseStack;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.ManualResetEvent;
import xone.utils.NumberUtils;

public class XoneEvalData {
	private IFormulaParser m_formula;
	private IXoneObject m_host;
	private Object m_value = null;
	private boolean m_bDirty;
	private ManualResetEvent m_evt;
	
	public XoneEvalData(IFormulaParser formula, IXoneObject host)
	{
		m_formula = formula;
		m_host = host;
		// Starts dirty with the event unset, so waitUntilReady blocks until the first Evaluate
		// completes.
		m_bDirty = true;
		m_evt = new ManualResetEvent(false);
	}
	
	
	public IFormulaParser getFormula()
	{
		return m_formula;
	}
	
	public IXoneObject getHost()
	{
		return m_host;
	}
	
	public boolean getBoolValue()
	{			
		return NumberUtils.SafeToBool(m_value);		
	}
	
	public boolean getDirty()
	{
		return m_bDirty;
	}
	
	public void Invalidate()
	{
		m_bDirty = true;
	}

	public void waitUntilReady() throws InterruptedException {
		m_evt.waitOne();		
	}
	
	public void Evaluate() throws Exception
	{			
		try
		{
			if (!m_bDirty)
			{
				m_evt.set();
				return;
			}
			// The tokens filled below belong to this cloned stack, and it is the clone that is
			// evaluated.
			IFormulaParseStack lstFormulaTokens = m_formula.getStack().Clone();
			Object objVal;
			FormulaToken itFormulaToken;
			for (int i = 0; i< lstFormulaTokens.getCount(); i++)
			{
				itFormulaToken = lstFormulaTokens.getTokenList().elementAt(i);
				if (itFormulaToken.isField())
				{
					objVal = m_host.get(itFormulaToken.getFieldName());						
					itFormulaToken.setRawToken(objVal);								
				}	
				else if (itFormulaToken.isStringLiteral())
				{
					itFormulaToken.setRawToken(EvaluateLiteral(itFormulaToken.getRawStringTokenValue()));	
				}
			}
			m_value = m_formula.EvaluateFormula(lstFormulaTokens);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			StringBuilder sb = new StringBuilder();
			sb.append("Formula evaluation error.\n");
			if (e.getMessage()!=null)
			{
				sb.append(e.getMessage());
				sb.append("\n");
			}
			sb.append(m_formula.getSourceText());
			
			throw new Exception(sb.toString());
		}
		finally
		{
			m_bDirty =  false;
			m_evt.set();
		}
	}
	
	private boolean IsStringLiteral(String token)
	{
		// The length check keeps a lone quote from counting as a quoted string, since "'" both
		// starts and ends with a quote.
		if (token.startsWith("'") && token.endsWith("'") && token.length()>=2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * The checks run in order: quoted text loses its quotes ("'ab'" becomes "ab"), and text
	 * containing "##" goes through the host's PrepareSqlString and is parsed again. Anything else
	 * tries Long, then Double, then stays a string ("42" gives 42L, "4.5" gives 4.5). A failure in
	 * the "##" branch leaves the token unchanged.
	 */
	private Object EvaluateLiteral(String token)
	{			
		Object returnValue = token;
		if (IsStringLiteral(token))
		{
			returnValue = token.substring(1, token.length()-1);
		}
		else if (token.contains("##"))
		{
			
			try
			{
				returnValue = EvaluateLiteral(m_host.PrepareSqlString(token));
			}
			catch(Exception ex)
			{				
			}
		}
		else
		{
			try
			{
				returnValue = Long.parseLong(token);
			}
			catch(NumberFormatException ex)
			{
				try
				{
					returnValue = Double.parseDouble(token);
				}
				catch(NumberFormatException ex1)
				{	
					returnValue = token;
				}
			}
		}
		return returnValue;
	}
}
