/*
 * A scriptable error object holding an error number, a description and the SQL that failed.
 * Scripts reach it by name through a static type-info table and through Invoke. Invoke lower-cases
 * the name, routes the three properties to WrapNormalProperty and "clear" to Clear, and throws on
 * any other name. Clear and dispose reset the stored values.
 */
package xone.runtime.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneError;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.InvokeType;
import xone.interfaces.RuntimeTypeInfoType;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneError implements IRuntimeObject, IXoneError, IDisposable
{
	private static final String TAG = "XoneError";

	/**
	 * Message source with "EN" passed to it. Each lookup also supplies a fallback text whose "{0}"
	 * is then replaced by the member name.
	 */
	private final static XoneMessageHolder m_messages = new XoneMessageHolder("EN");
	private int m_nError;//Número de error
	private String m_strError;//Descripción del error
	private String m_strFailedSql;//Variable para proporcionar una descripción del error, incluyendo la SQL relacionada

	/**
	 * Built once when the class loads. Its keys are lower-case, so lookups must lower-case the
	 * name first.
	 */
	private final static Hashtable<String, XoneVBSTypeInfoHolder> m_lstTypeInfoList = createTypeInfoData();

	/**
	 * Registers three properties and one function. The values keep the display casing, for example
	 * "FailedSQL".
	 */
	private static Hashtable<String, XoneVBSTypeInfoHolder> createTypeInfoData()
	{
		Hashtable<String, XoneVBSTypeInfoHolder> lstData = new Hashtable<String, XoneVBSTypeInfoHolder>();

		lstData.put("number", new XoneVBSTypeInfoHolder("Number", RuntimeTypeInfoType.RTTI_PROPERTY));
		lstData.put("description", new XoneVBSTypeInfoHolder("Description", RuntimeTypeInfoType.RTTI_PROPERTY));
		lstData.put("failedsql", new XoneVBSTypeInfoHolder("FailedSQL", RuntimeTypeInfoType.RTTI_PROPERTY));
		lstData.put("clear", new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION));

		return lstData;
	}

	@Override
	@ScriptAllowed
	public int getNumber()
	{
		return m_nError;
	}

	@ScriptAllowed
	public void setNumber(int nValue)
	{
		m_nError = nValue;
	}

	@Override
	@ScriptAllowed
	public String getDescription()
	{
		return m_strError;
	}

	@ScriptAllowed
	public void setDescription(@Nullable String strValue)
	{
		m_strError = strValue;
	}

	@Override
	@ScriptAllowed
	public String getFailedSql()
	{
		return m_strFailedSql;
	}

	@ScriptAllowed
	public void setFailedSql(@Nullable String strValue)
	{
		m_strFailedSql = strValue;
	}

	/**
	 * Resets the number to 0 and both strings to null.
	 */
	@Override
	public void Clear()
	{
		setNumber(0);
		setDescription(null);
		setFailedSql(null);
	}

	@Override
	public IRuntimeScope getScope()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return "XoneError";
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public Object GetPropertyManager(@NonNull String strPropertyName, Object[] objParameters)
	{
		// For a name not in the table the type info passed in is null.
		XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(strPropertyName, this, null, GetTypeInfo(strPropertyName));
		propertyManager.setParameters(objParameters);
		return propertyManager;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(@NonNull String strName)
	{
		// Locale.US keeps the lower-casing independent of the device locale, so "FailedSQL" always
		// maps to "failedsql".
		strName = strName.toLowerCase(Locale.US);
		return m_lstTypeInfoList.get(strName);
	}

	@Override
	public Object Invoke(@NonNull String strName, int nType, @Nullable Object[] objParameters) throws XoneGenericException
	{
		// Matching ignores case. An unknown name throws error -90101 with the original name in the
		// message.
		String strLowerName = strName.toLowerCase(Locale.US);
		if(strLowerName.equals("number") || strLowerName.equals("description") || strLowerName.equals("failedsql"))
		{
			return WrapNormalProperty(strLowerName, nType, objParameters);
		}
		else if(strLowerName.equals("clear"))
		{
			// Any parameters are ignored, and nothing is returned.
			Clear();
			return null;
		}
		else
		{
			String strMessage = m_messages.GetMessage("SYS_MSG_XERR_UNKNOWNMETHOD", "Undefined method/function/property '{0}'").replace("{0}", strName);
			throw new XoneGenericException(-90101, strMessage);
		}
	}

	/**
	 * Throws -92119 unless the array length equals the expected count.
	 */
	private void CheckIncorrectParamCount(@NonNull String strName, @NonNull Object[] pars, int nExpectedCount) throws XoneGenericException
	{
		if(pars.length != nExpectedCount)
		{
			String strMessage= m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}",  strName);
			throw new XoneGenericException(-92119, strMessage);
		}
	}

	/**
	 * Throws -92113 on a null array. It runs before the count check, so that check never gets
	 * null.
	 */
	private void CheckNullParameters(String strName, @Nullable Object[] pars) throws XoneGenericException
	{
		if(pars == null)
		{
			String strMessage = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", strName);
			throw new XoneGenericException(-92113, strMessage);
		}
	}

	/**
	 * A set needs exactly one parameter, converted to int or String. A get returns the value. Any
	 * other nType changes nothing and returns null.
	 */
	private Object WrapNormalProperty(@NonNull String strPropertyName, int nType, Object[] pars) throws XoneGenericException
	{
		Object res = null;
		if(nType == InvokeType.INVOKE_TYPE_PROPERTY_SET)
		{
			CheckNullParameters(strPropertyName, pars);
			CheckIncorrectParamCount(strPropertyName, pars, 1);
			switch(strPropertyName)
			{
				case "number":
					setNumber(NumberUtils.SafeToInt(pars[0]));
					break;
				case "description":
					setDescription(StringUtils.SafeToString(pars[0]));
					break;
				case "failedsql":
					setFailedSql(StringUtils.SafeToString(pars[0]));
					break;
			}
		}
		else if(nType == InvokeType.INVOKE_TYPE_PROPERTY_GET)
		{
			switch(strPropertyName)
			{
				case "number":
					// Widened to long, so a script reading number 5 receives a Long 5 rather than
					// an Integer.
					res = (long)getNumber();
					break;
				case "description":
					res = getDescription();
					break;
				case "failedsql":
					res = getFailedSql();
					break;
			}
		}
		return res;
	}

	/**
	 * Script-visible lower-case alias that delegates to Clear.
	 */
	@ScriptAllowed
	public void clear()
	{
		Clear();
	}

	/**
	 * Releases the two strings but keeps the error number, and always reports success.
	 */
	@Override
	public boolean dispose()
	{
		setDescription(null);
		setFailedSql(null);
		return true;
	}
}
