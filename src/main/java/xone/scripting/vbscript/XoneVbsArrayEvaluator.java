/*
 * Binds an array variable to one set of indexes so that an element can be read and written like a
 * plain variable: getValue and AssignValue pass the stored indexes to the host's indexed methods.
 * The indexed overloads first overwrite the stored indexes with the new ones. Members unrelated to
 * element access return null, false or an empty string.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IVariable;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;

public class XoneVbsArrayEvaluator implements IArrayEvaluator, IRuntimeObject, IVariable
{
	protected IVariable m_host;
	protected int[] m_indexes;
	
	public XoneVbsArrayEvaluator(IVariable host, int[] indexes)
	{
		m_host = host;
		// The indexes are copied so a caller reusing its array does not move the evaluator to
		// another element.
		m_indexes = new int[indexes.length];
		System.arraycopy(indexes, 0, m_indexes, 0, m_indexes.length);
	}

	@Override
	public void AssignValue(Object value) throws Exception  
	{
		m_host.AssignValue(value, m_indexes);
	}
	
	@Override
	public Object getValue() throws Exception 
	{
		return m_host.getValue(m_indexes);
	}
	
	@Override
	public String getName() 
	{
		return m_host.getName();
	}

	@Override
	public int[] GetDimensions()
			throws Exception 
	{	
		return m_host.GetDimensions();
	}
			
	@Override
	public Object getValue(int[] pIndexes) throws Exception
	{
		// Only as many indexes as were first stored are copied: extra ones are ignored, and a
		// shorter array makes arraycopy throw.
		System.arraycopy(pIndexes, 0, m_indexes, 0, m_indexes.length);
		return getValue();
	}
	
	@Override
	public void AssignValue(Object value, int[] pIndexes) throws Exception  
	{
		System.arraycopy(pIndexes, 0, m_indexes, 0, m_indexes.length);
		AssignValue(value);
	}

	
	@Override
	public Vector<Object> GetContents() throws XoneScriptException
	{
		return m_host.GetContents();
	}
	
	@Override
	public boolean IsArray() 
	{
		return false;
	}
	
	@Override
	public IArrayEvaluator GetEvaluator(int[] indexes) throws Exception
	{
		// The same evaluator is returned whatever indexes are passed.
		return this;
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String memberName) 
	{
		return null;
	}
	
	@Override
	public Object GetPropertyManager(String name, Object[] parameters) throws XoneScriptException
	{
		return null;
	}
	
	@Override
	public Object Invoke(String strMethodName, int invokeFlags, Object[] parameters)
		throws Exception 
	{
		return null;
	}	
	
	@Override
	public IRuntimeScope getScope() 
	{
		return null;
	}
	
	@Override
	public String getDefaultMethod() 
	{
		return "";
	}
}
