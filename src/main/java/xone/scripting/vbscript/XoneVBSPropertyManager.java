/*
 * Stands for a property of a host object. Reads and writes go to the host's Invoke as property-get
 * and property-set calls under this item's name, with any stored parameters as index arguments.
 * Array-style access, dimensions, evaluators and contents all throw a script error, and IsArray is
 * false. Invoke throws when no host was given.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.InvokeType;
import xone.interfaces.XoneScriptException;

public class XoneVBSPropertyManager extends XoneVBSItem implements IRuntimePropertyManager
{
	/**
	 * Index arguments for indexed properties, set through setParameters before getValue or
	 * AssignValue is called.
	 */
	protected Object[] m_parameters;
	protected Object m_variant;
	protected IRuntimeTypeInfo m_typeInfo;
	protected IRuntimeObject m_host;
	
	public XoneVBSPropertyManager(String name, IRuntimeObject parent, IScriptRuntime runtime, IRuntimeTypeInfo typeInfo)
	{
		super(name, parent, runtime);
		m_typeInfo = typeInfo;
		m_host = parent;
	}

	@Override
	public Object[] getParameters() 
	{
		return m_parameters;
	}
	
	@Override
	public void setParameters(Object[] pars) 
	{
		m_parameters = pars;
	}
	
	@Override
	public Object getValue() throws Exception
	{
		return Invoke(getName(), InvokeType.INVOKE_TYPE_PROPERTY_GET, m_parameters);
	}
	
	@Override
	public void AssignValue(Object value) throws Exception   
	{
		if (value != null)
		{
			// A VbsVariant is unwrapped so the host receives the plain value.
			if (value instanceof VbsVariant)
			{
				value = ((VbsVariant)value).getValue();
			}
		}
		
		Object[] pars;
		
		//Default indexed properties
		int numParam = (m_parameters != null) ? m_parameters.length : 0;
	
		// The new value always goes last, after the parameters: with parameters {2, "x"} and value
		// 5 the call gets {2, "x", 5}; with no parameters it gets {5}.
		pars = new Object[numParam + 1];
		if (m_parameters != null)
		{
			for (int i = 0; i < m_parameters.length; i++)
			{
				pars[i] = m_parameters[i];
			}
		}

		pars[pars.length - 1] = value;

		Invoke(getName(), InvokeType.INVOKE_TYPE_PROPERTY_SET, pars);
	}	
			
	@Override
	public String getDefaultMethod()
	{
		return getName();
	}
	
	@Override
	public Object GetPropertyManager(String name, Object[] parameters) 
	{
		if (name.compareToIgnoreCase(getName()) == 0)
		{
		}
		
		return null;
	}
	
	@Override
	public Object Invoke(String name, int invokeFlags, Object[] parameters) throws Exception 
	{
		if (m_host == null)
		{
			throw new XoneScriptException("Error de ejecuci\uFFFDn. La propiedad no tiene un objeto propietario asignado", -1, m_runtime.getCurrentCodeLine());
		}
		
		// Name, flags and parameters pass to the host unchanged.
		return m_host.Invoke(name, invokeFlags, parameters);
	}	
	
	@Override
	public Object getValue(int[] indexes) throws Exception 
	{
		throw new XoneScriptException("Error de ejecuci\uFFFDn. Evaluaci\uFFFDn incorrecta de una propiedad.", -1, m_runtime.getCurrentCodeLine());
	}
	
	@Override
	public void AssignValue(Object value, int[] pIndexes) throws Exception   
	{
		throw new XoneScriptException("Error de ejecuci\uFFFDn. Asignaci\uFFFDn incorrecta a una propiedad.", -1, m_runtime.getCurrentCodeLine());
	}	
	
	@Override
	public int[] GetDimensions()
			throws Exception 
	{
		throw new XoneScriptException("Error de ejecuci\uFFFDn. Llamada ilegal para una propiedad.", -1, m_runtime.getCurrentCodeLine());
	}
	
	@Override
	public IArrayEvaluator GetEvaluator(int[] pIndexes)
			throws Exception
	{
		throw new XoneScriptException("Error de ejecuci\uFFFDn. Llamada ilegal para una propiedad.", -1, m_runtime.getCurrentCodeLine());
	}
	
	@Override
	public Vector<Object> GetContents() throws XoneScriptException
	{
		throw new XoneScriptException("Error de ejecuci\uFFFDn. Llamada ilegal para una propiedad.", -1, m_runtime.getCurrentCodeLine());
	}
	
	@Override
	public boolean IsArray() 
	{
		return false;
	}
}
