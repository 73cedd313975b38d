/*
 * Holds a script variable that is either a single value or a multi-dimensional array. m_dimensions
 * decides which: null means a scalar kept in m_value, otherwise elements live in nested Vectors in
 * m_array, one level per dimension, created on first indexed access. AssignValue switches between
 * the two forms by the value's type, and indexed reads and writes check every index against the
 * size of its dimension. GetEvaluator hands out an XoneVbsArrayEvaluator bound to a set of indexes
 * for element access.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

public class XoneVBSVariable extends XoneVBSItem implements IVariable
{
	protected Vector<Object> m_array;
	protected XoneVBSTypeInfoHolder m_typeinfo;
	protected Object m_value;
	protected int[] m_dimensions;
	
	public XoneVBSVariable(String strName, int[] pDimensions, IScriptRuntime runtime)
	{
		super(strName, null, runtime);
		
		if (pDimensions != null)
		{
			// The dimensions are copied so later changes to the caller's array do not resize this
			// variable.
			m_dimensions = new int[pDimensions.length];
			for (int i = 0; i < pDimensions.length; i++)
			{
				m_dimensions[i] = pDimensions[i];
			}
		}
	}

	@Override
	public Object getValue() throws Exception
	{
		if (m_dimensions == null)
		{
			return m_value;
		}
		else
		{
			// For an array the variable itself is returned, so callers can go on to index it.
			return this;
		}
	}
	
	@Override
	public void AssignValue(Object value) throws Exception 
	{
		boolean isVector = false;
		if (value instanceof IVariable)
		{
			IVariable variable = (IVariable)value;
			if (variable.IsArray())
			{
				isVector = true;
				// An array variable passes on its dimensions and the Vector that its GetContents
				// returns; no copy of the elements is made here. A non-array variable falls
				// through and is stored as a scalar.
				m_dimensions = variable.GetDimensions();
				m_array = variable.GetContents();
			}
		}
		else if (value instanceof List)
		{
			List<Object> list = (List)value;
			// A List becomes a one-dimensional array of its size with its elements copied into a
			// new Vector; a list of 3 items gives dimensions {3}.
			m_dimensions = new int[]{list.size()};
			isVector = true;
			m_array = new Vector<Object>();
			for (int i = 0; i < list.size(); i++)
			{
				m_array.add(list.get(i));
			}
		}
		else if (value instanceof Calendar)
		{
			// The Calendar is cloned into m_value; isVector is set so the scalar branch below does
			// not overwrite the clone with the original.
			isVector = true;
			this.m_value = (Calendar)((Calendar)value).clone();
		}
			
		if (!isVector)
		{
			// Any other value turns the variable into a scalar and drops its array state.
			m_dimensions = null;
			m_array = null;
			m_value = value;
		}
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String memberName)
	{
		if (m_typeinfo != null)
		{
			return m_typeinfo;
		}
		 
		// The type info is built on first request and then reused for every member name, as a
		// property named after the variable.
		m_typeinfo = new XoneVBSTypeInfoHolder(getName(), RuntimeTypeInfoType.RTTI_PROPERTY);
		
		return m_typeinfo;
	}
	
	@Override
	public Object GetPropertyManager(String name, Object[] parameters) throws XoneScriptException
	{
		throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_VARNOPROPERTIES", "VBS Runtime Error. Variables have no properties."), -1, m_runtime.getCurrentCodeLine());
	}

	@Override
	public Object Invoke(String strMethodName, int invokeFlags, Object[] parameters)
			throws Exception 
	{
		// The method name, flags and parameters are ignored; the scalar value is returned.
		return m_value;
	}
	
	@Override
	public Object getValue(int[] pIndexes) throws Exception
	{
		// The index count must equal the dimension count, so a two-dimensional array needs two
		// indexes.
		if (pIndexes.length != m_dimensions.length)
		{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", m_strName);
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		Vector<Object> dataRow = GetDataRow(pIndexes);
		// Only the last index is checked here; earlier ones are checked in GetDataRow. With
		// dimensions {3, 4} and indexes {1, 2}, GetDataRow returns row 1 and element 2 is read,
		// since 2 is below 4.
		int lastRowIndex = pIndexes[pIndexes.length - 1];
		// A dimension holds the element count, so indexes run from 0 to the count minus one; Dim
		// a(n) declares n + 1 elements, indexes 0 to n, as in VBScript.
		if ((lastRowIndex < 0) || (lastRowIndex >= m_dimensions[m_dimensions.length - 1]))
		{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", m_strName);
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		// An element never assigned reads as null, because setSize fills new slots with nulls.
		return dataRow.elementAt(lastRowIndex);
	}
	
	@Override
	public void AssignValue(Object value, int[] pIndexes) throws Exception  
	{
		if (pIndexes.length != m_dimensions.length)
		{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", m_strName);
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		Vector<Object> dataRow = GetDataRow(pIndexes);
		int lastRowIndex = pIndexes[pIndexes.length - 1];
		if ((lastRowIndex < 0) || (lastRowIndex >= m_dimensions[m_dimensions.length - 1]))
		{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", m_strName);
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		dataRow.set(lastRowIndex, value);
	}
	
	private Vector<Object> GetDataRow(int[] pIndexes) throws Exception
	{
		if (m_array == null)
		{
			// The top-level Vector is made on first access, sized to the first dimension and
			// filled with nulls, so set and elementAt work on any index in range.
			m_array = new Vector<Object>(m_dimensions[0]);
			m_array.setSize(m_dimensions[0]);
		}
		
		Vector currentArray = m_array;
		
		// Walks every index but the last, going one Vector level deeper each time.
		for (int i = 0; i < pIndexes.length - 1; i++)
		{
			if ((pIndexes[i] < 0) || (pIndexes[i] >= m_dimensions[i]))
			{
				String message = m_runtime.GetMessage("SYS_MSG_VBS_SUBSCRIPTRANGE", "VBS Runtime Error. Subscript out of range for '{0}'").replace("{0}", m_strName);
				throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
			}
			
			// Each inner slot is expected to hold a Vector or null.
			Vector nextArray = (Vector)currentArray.elementAt(pIndexes[i]);
			if (nextArray == null)
			{
				// A missing row is created with the size of the next dimension and stored back so
				// later accesses reuse it.
				nextArray = new Vector<Object>(m_dimensions[i + 1]);
				nextArray.setSize(m_dimensions[i + 1]);
				currentArray.set(pIndexes[i], nextArray);
			}
				
			currentArray = nextArray;
		}
		
		return currentArray;
	}
	
	@Override
	public int[] GetDimensions()
		throws Exception
	{
		return m_dimensions;
	}

	@Override
	public boolean IsArray() 
	{
		return m_dimensions != null;
	}

	@Override
	public IArrayEvaluator GetEvaluator(int[] pIndexes)
			throws Exception
	{
		if (!IsArray())
		{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_VARNOTARRAY_01", "VBS Runtime Error. Symbol '{0}' is not an array.").replace("{0}", m_strName);
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}

		// The evaluator is bound to these indexes for later reads and writes.
		return new XoneVbsArrayEvaluator(this, pIndexes);
	}
	
	@Override
	public Vector<Object> GetContents()
	{
		return m_array;
	}
	
	@Override
	public String getDefaultMethod() 
	{
		return "";
	}
}
