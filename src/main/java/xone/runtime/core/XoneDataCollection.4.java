package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Implementación del tipo data Collection
 *
 */
@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable
{
    private String m_strName;
    private XoneApplication m_owner;

    /**
     * Two views of the same items: the ordered list holds position and order, and the key table
     * maps id strings to items for key lookups. Swaps only reorder the list.
     */
    private Vector<XoneDataObject> m_lstOrderedList;
    private Hashtable<String, XoneDataObject> m_lstObjectList;
    /**
     * This is the item that getCurrentItem returns.
     */
    private XoneDataObject m_pCurrentItem;

    private Object WrapSetCnnString(Object[] parameters)
    {
        String METHOD_NAME = "SetCnnString";
        String strNewConn;
        String strConName;

        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        strNewConn = StringUtils.SafeToString(parameters[0]);

        strConName = getConnection().getName();

        // An empty new string, or a connection with no name, is refused with -1 before anything is
        // changed. A successful change returns 0.
        if (TextUtils.isEmpty(strNewConn) || TextUtils.isEmpty(strConName))
            return -1;

        // The main connection is never repointed from script. Only named secondary connections
        // accept a new connection string, and any refusal returns -1 instead of throwing.
        if (strConName.compareToIgnoreCase(XoneConnectionData.MAIN_CONNECTION) == 0)
            return -1;

        getConnection().setConnString(strNewConn);

        return 0;
    }

    // AddItem(ByVal Index As Long, ByVal Item As XoneDataObject) As Boolean
    // AddItem(ByVal Item As XoneDataObject, Optional ByVal Index As Long) As Boolean
    private boolean WrapAddItem(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "AddItem";
        XoneDataObject getObject;
        int nIndex;

        CheckNullParameters(METHOD_NAME, parameters);

        int parameterCount = parameters.length;

        boolean bResult = false;

        switch(parameterCount)
        {
            case 1:
                if (!(parameters[0] instanceof XoneDataObject))
                {
                    String strMessage = m_messages
                            .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                            .replace("{0}", METHOD_NAME)
                            .replace("{1}", "1");

                    throw new XoneGenericException(-91114, strMessage);
                }
                bResult = AddItem((IXoneObject) parameters[0]);
                break;

            case 2:
                // Only one of the two arguments has to be a data object for this check to pass, so
                // the error always reports parameter 1.
                if (!((parameters[0] instanceof XoneDataObject) || (parameters[1] instanceof XoneDataObject)))
                {
                    String strMessage = m_messages
                            .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                            .replace("{0}", METHOD_NAME)
                            .replace("{1}", "1");
                    throw new XoneGenericException(-91114, strMessage);
                }

                if (parameters[0] instanceof XoneDataObject)
                {
                    nIndex = NumberUtils.SafeToInt(parameters[1]);
                    bResult = AddItem((XoneDataObject) parameters[0], nIndex);
                    break;
                }

                // Both argument orders are accepted: if the first argument is not a data object,
                // it is taken as the index and the second as the object. A null index becomes -1,
                // and AddItem receives it as is.
                nIndex = parameters[0] != null ?
                        NumberUtils.SafeToInt(parameters[0]) : -1;

                getObject = (XoneDataObject) parameters[1];
                bResult = AddItem(getObject, nIndex);
                break;
            default:
                String strMessage = m_messages
                        .GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
                        .replace("{0}", METHOD_NAME);
                throw new XoneGenericException(-91115, strMessage);
        }
        return bResult;
    }

    @Nullable
    private Object WrapSwapItems(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "WrapSwapItems";
        CheckIncorrectParamCount(METHOD_NAME, parameters, 2);
        CheckNullParameters(METHOD_NAME, parameters);

        XoneDataObject itemA = getFromVariant(parameters[0]);
        XoneDataObject itemB = getFromVariant(parameters[1]);

        // Items are located by position in the ordered list, not through the key table. If either
        // item is not in the list, nothing is swapped and the call still returns null without
        // error.
        int nIndexA = m_lstOrderedList.indexOf(itemA);
        int nIndexB = m_lstOrderedList.indexOf(itemB);

        if (nIndexA != -1 && nIndexB != -1)
            Collections.swap(m_lstOrderedList, nIndexA, nIndexB);

        return null;
    }

    // Resolves an item given its key, a runtime object or its index
    private XoneDataObject getFromVariant(Object value) throws Exception
    {
        // The type of the argument decides how it is resolved. A string is always treated as a
        // key, even when it holds digits. A runtime object is looked up directly. Any other value
        // is converted to an int index.
        if (value instanceof String)
            return get(value.toString());

        if (value instanceof IRuntimeObject)
            return GetObject((IRuntimeObject) value);

        return get(NumberUtils.SafeToInt(value));
    }

    // CreateObject() As XoneDataObject
    // CreateObject(ByVal Buffer As Boolean) As XoneDataObject
    private Object WrapCreateObject(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "CreateObject";

        if (parameters == null)
            return CreateObject();

        if (parameters.length == 0)
            return CreateObject();

        if (parameters.length != 1)
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", METHOD_NAME);
            throw new XoneGenericException(-91108, strMessage);
        }

        boolean bBufferFlag = NumberUtils.SafeToBool(parameters[0]);
        return CreateObject(bBufferFlag);
    }


    // DeleteItem(ByVal Key As String) As Boolean
    // DeleteItem(ByVal Index As Long) As Boolean
    private Object WrapDeleteItem(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "DeleteItem";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        Object pKey = parameters[0];

        boolean bRet = false;

        // Only strings and the four boxed numeric types are accepted. A numeric key is truncated
        // to an int index, so 2.9 removes index 2 if SafeToInt truncates. Any other type,
        // including null, raises -91120.
        if (pKey instanceof String)
            bRet = DeleteItem(StringUtils.SafeToString(pKey));
        else if (pKey instanceof Integer || pKey instanceof Long ||
        		 pKey instanceof Float || pKey instanceof Double)
            bRet = DeleteItem(NumberUtils.SafeToInt(pKey));
        else
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", METHOD_NAME)
                    .replace("{1}", "1");
            throw new XoneGenericException(-91120, strMessage);
        }

        return bRet;
    }

    // bool RemoveItem(int idx)
    // bool RemoveItem(string pk)
    private Object WrapRemoveItem(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "RemoveItem";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        String pk;
        int idx;

        Object arg = parameters[0];

        // Unlike DeleteItem, any non-string argument is converted to an index here rather than
        // being rejected.
        if (arg instanceof String)
        {
            pk = (String) arg;
            return RemoveItem(pk);
        }
        else
        {
            idx = NumberUtils.SafeToInt(arg);
            return RemoveItem(idx);
        }
    }

    /**
     * This reads parameters.length, so callers that can receive null must call CheckNullParameters
     * first, or a NullPointerException is raised instead of the scripted error.
     */
    private void CheckIncorrectParamCount(String name, Object[] parameters, int count)
    {
        if (parameters.length != count)
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
                    .replace("{0}", name);
            throw new XoneGenericException(-91119, strMessage);
        }
    }

    private void CheckNullParameters(String name, Object[] parameters)
    {
        if (parameters == null)
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_NULLPARAMS","VBS Runtime Error. Expected parameters for '{0}'")
                    .replace("{0}", name);
            throw new XoneGenericException(-91113, strMessage);
        }
    }

    // string Group(Long Index)
    private String WrapGroup(Object[] parameters)
    {
        String METHOD_NAME = "Group";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);
        
        int p1 = NumberUtils.SafeToInt(parameters[0]);

        String result = Group(p1);

        return result;
    }

    // Item(ByVal Index As Long) As XoneDataObject
    // Item(ByVal Index As String) As XoneDataObject
    // Item(ByVal PropertyName As String, ByVal PropertyValue As Variant) As XoneDataObject
    private Object WrapGetItem(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "Item";
        CheckNullParameters(METHOD_NAME, parameters);

        int parameterCount = parameters.length;

        XoneDataObject res;

        switch(parameterCount)
        {
            case 1:
                Object p = parameters[0];
                // With one argument, the same dispatch as getFromVariant is used: string key,
                // runtime object, or numeric index.
                if (p instanceof String)
                {
                    res = get(StringUtils.SafeToString(p));
                }
                else if (p instanceof IRuntimeObject)
                    res = GetObject((IRuntimeObject) p);
                else
                    res = get(NumberUtils.SafeToInt(p));

                break;
            case 2:
                // With two arguments, the first is the property name and the second its value to
                // match. A null first argument throws from toString before any lookup.
                String p1 = parameters[0].toString();
                Object p2 = parameters[1];
                res = get(p1, p2);
                break;
            default:
                String strMessage = m_messages
                        .GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
                        .replace("{0}", METHOD_NAME);
                throw new XoneGenericException(-91111, strMessage);
        }

        return res;
    }

    // FindObject(ByVal Key As String) As XoneDataObject
    private Object WrapFindObject(Object[] parameters)
    {
        String METHOD_NAME = "FindObject";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        Object p1 = parameters[0];

        if (!(p1 instanceof String))
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", METHOD_NAME)
                    .replace("{1}", "1");
            throw new XoneGenericException(-91121, strMessage);
        }

        String key = p1.toString();

        return FindObject(key);
    }

    // Macro(ByVal Index As String) As String
    // Macro(ByVal Index As Long) As String
    // Macro(ByVal Index As String, ByVal StrValue As String)
    // Macro(ByVal Index As Long, ByVal StrValue As String)
    // Variables(ByVal Index As String) As Variant
    // Variables(ByVal Index As Long) As Variant
    // Variables(ByVal Index As String, ByVal StrValue As Variant)
    // Variables(ByVal Index As Long, ByVal StrValue As Variant)
    private Object WrapMacro(String name, int type, Object[] parameters)
    {
        Object info = null;
        // The dispatch compares against a lowercased name, so "Macro" and "VARIABLES" both match.
        // A name that is neither leaves info null without error.
        String lName = name.toLowerCase();

        CheckNullParameters(name, parameters);

        // type 2 reads the value, type 1 assigns it
        switch(type)
        {
            case 2:
                CheckIncorrectParamCount(name, parameters, 1);

                Object p1 = parameters[0];

                if (p1 instanceof String)
                {
                    if (lName.equals("macro"))
                        info = getMacro(p1.toString());

                    else if (lName.equals("variables"))
                        info = getVariables(p1.toString());
                }
                else
                {
                    // Non-string keys, including null, go through SafeToInt and address the list
                    // by position.
                    int key = NumberUtils.SafeToInt(p1);

                    if (lName.equals("macro"))
                        info = getMacro(key);

                    else if (lName.equals("variables"))
                        info = getVariables(key);
                }

                break;

            case 1:
                CheckIncorrectParamCount(name, parameters, 2);
                p1 = parameters[0];
                Object p2 = parameters[1];

                if (p1 instanceof String)
                {
                    if (lName.equals("macro"))
                        setMacro(p1.toString(), StringUtils.SafeToString(p2));

                    else if (lName.equals("variables"))
                        setVariables(p1.toString(), p2);
                }
                else
                {
                    int key = NumberUtils.SafeToInt(p1);

                    // The integer forms write straight into the backing list at that position.
                    if (lName.equals("macro"))
                        setMacro(key, StringUtils.SafeToString(p2));

                    else if (lName.equals("variables"))
                        setVariables(key, p2);
                }
                break;
        }

        return info;
    }

    // PropertyName(Long Index) As String
    private Object WrapPropertyName(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "PropertyName";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        int index = NumberUtils.SafeToInt(parameters[0]);

        String res = PropertyName(index);

        return res;
    }

    // PropertyTitle(ByVal PropName As String) As String
    private String WrapPropertyTitle(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "PropertyTitle";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        Object p = parameters[0];

        String res;
        if (p instanceof String)
        {
            String pName = StringUtils.SafeToString(p);
            res = PropertyTitle(pName);
        }
        else
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", METHOD_NAME)
                    .replace("{1}", "1");

            throw new XoneGenericException(-19130, strMessage);
        }

        return res;
    }

    // PropertyGroup(ByVal PropName As String) As String
    private String WrapPropertyGroup(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "PropertyGroup";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        Object p1 = parameters[0];

        String res;
        if (p1 instanceof String)
        {
            String pName = StringUtils.SafeToString(p1);
            res = PropetyGroup(pName);
        }
        else
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", METHOD_NAME)
                    .replace("{1}", "1");

            throw new XoneGenericException(-19131, strMessage);
        }

        return res;
    }

    // PropType(ByVal PropName As String) As String
    private String WrapPropType(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "PropType";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        Object p1 = parameters[0];

        String res;
        if (p1 instanceof String)
        {
            String pName = StringUtils.SafeToString(p1);
            res = PropType(pName);
        }
        else
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", METHOD_NAME)
                    .replace("{1}", "1");
            throw new XoneGenericException(-19131, strMessage);
        }

        return res;
    }

    // PropVisibility(ByVal PropName As String) As enumVisibility
    private Object WrapPropVisibility(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "PropVisibility";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        Object p1 = parameters[0];

        Object res;

        if (p1 instanceof String)
        {
            String pName = StringUtils.SafeToString(p1);
            res = PropVisibility(pName);
        }
        else
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", METHOD_NAME)
                    .replace("{1}", "1");

            throw new XoneGenericException(-19131, strMessage);
        }

        return res;
    }

    // CollPropertyValue(ByVal PropName As String) As Variant
    private Object WrapCollPropertyValue(Object[] parameters)
    {
        String METHOD_NAME = "CollPropertyValue";
        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        Object p1 = parameters[0];

        String kind;

        Object res;
        if (p1 instanceof String)
        {
            kind = StringUtils.SafeToString(p1);
            res = CollPropertyValue(kind);
        }
        else
        {
            String strMessage = m_messages
                    .GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", METHOD_NAME)
                    .replace("{1}", "1");

            throw new XoneGenericException(-91118, strMessage);
        }

        return res;
    }

    // StartBrowse(ByVal Reset As Boolean) As Boolean
    private Object WrapStartBrowse(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "StartBrowse";
        boolean reset = false;

        // A null parameter array means the default of no reset.
        if (parameters != null)
        {
            int count = parameters.length;

            if (count > 1)
            {
                String strMessage = m_messages
                        .GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
                        .replace("{0}", METHOD_NAME);
                throw new XoneGenericException(-91109, strMessage);
            }

            // This reads the first element, so exactly one argument is expected whenever an array
            // is passed.
            reset = NumberUtils.SafeToBool(parameters[0]);
        }

        boolean res = StartBrowse(reset);

        return res;
    }


    private Object WrapNormalProperty(String name, int type, Object[] parameters) throws Exception
    {
        String METHOD_NAME = name;

        Object res = null;

        // type 1 assigns the property, type 2 reads it
        switch(type)
        {
            case 1:
                CheckNullParameters(METHOD_NAME, parameters);
                CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

                // A null assigned value is forwarded as null rather than as the text "null", so
                // setters can clear the filter or sort.
                String value1 = parameters[0] == null ? null : parameters[0].toString();

                // Unlike WrapMacro, these names are compared case-sensitively, so callers must
                // pass them in lowercase.
                if (name.equals("linkfilter"))
                    setLinkFilter(value1);
                else if (name.equals("filter"))
                    setFilter(value1);

                else if (name.equals("sort"))
                    setSort(value1);

                else if (name.equals("accessstring") ||
                         name.equals("developedfilter") ||
                         name.equals("developedlinkfilter") ||
                         name.equals("developedaccessstring") ||
                         name.equals("ownerobject") ||
                         name.equals("count") ||
                         name.equals("browselength") ||
                         name.equals("full") ||
                         name.equals("groupcount") ||
                         name.equals("idfieldname") ||
                         name.equals("idoutcurrency") ||
                         name.equals("isbrowsing") ||
                         name.equals("macrocount") ||
                         name.equals("multiplekey") ||
                         name.equals("name") ||
                         name.equals("ownerapp") ||
                         name.equals("propertycount") ||
                         name.equals("stringkey") ||
                         name.equals("updateidfieldname")
                        )
                {
                    String strMessage = m_messages
                            .GetMessage("SYS_MSG_VBS_READONLYPROP","VBS Runtime Error. Property '{0}' is read-only.")
                            .replace("{0}", METHOD_NAME);

                    throw new XoneGenericException(-91107, strMessage);
                }
                // An accepted assignment always returns null.
                return res;
            case 2:
                if (name.equals("linkfilter"))
                    res = StringUtils.SafeToString(getLinkFilter(),"");
                else if (name.equals("filter"))
                    res = StringUtils.SafeToString(getFilter(),"");
                else if (name.equals("sort"))
                    res = StringUtils.SafeToString(getSort(),"");
                else if (name.equals("developedfilter"))
                    res = StringUtils.SafeToString(getDevelopedFilter(),"");
                else if (name.equals("developedlinkfilter"))
                    res = StringUtils.SafeToString(getDevelopedLinkFilter(),"");
                else if (name.equals("accessstring"))
                    res = StringUtils.SafeToString(getAccessString(),"");
                else if (name.equals("developedaccessstring"))
                    res = StringUtils.SafeToString(getDevelopedAccessString(),"");
                else if (name.equals("ownerobject"))
                    res = getOwnerObject();
                else if (name.equals("count"))
                    res = getCount();
                else if (name.equals("browselength"))
                    res = getBrowseLength();
                else if (name.equals("full"))
                    res = getFull();
                else if (name.equals("groupcount"))
                    res = getGroupCount();
                else if (name.equals("idfieldname"))
                    res = getIdFieldName();
                else if (name.equals("idoutcurrency"))
                    res = 0;
                else if (name.equals("isbrowsing"))
                    res = getIsBrowsing();
                else if (name.equals("islocked"))
                    res = getIsLocked();
                else if (name.equals("macrocount"))
                    res = getMacroCount();
                else if (name.equals("multiplekey"))
                    res = getMultipleKey();
                else if (name.equals("name"))
                    res = StringUtils.SafeToString(getName(),"");
                else if (name.equals("ownerapp"))
                    res = getOwnerApp();
                else if (name.equals("propertycount"))
                    res = getPropertyCount();
                else if (name.equals("stringkey"))
                    res = getStringKey();
                else if (name.equals("updateidfieldname"))
                    res = StringUtils.SafeToString(getUpdateIdFieldName(),"");
                else
                    break;

                return res;
        }

        String strMessage = m_messages
                .GetMessage("SYS_MSG_VBS_ILLEGALFUNCALL","VBS Runtime Error. Illegal call to '{0}'")
                .replace("{0}", name);
        throw new XoneGenericException(-91107, strMessage);
    }

    public Object getVariables(int index)
    {
        Object result = m_lstVariables.get(index);
        return result;
    }

    public void setVariables(int index, Object value)
    {
        m_lstVariables.put(index, value);
    }

	@Override
	@ScriptAllowed
	public String getMacro(int index) {
		// The cast assumes this slot holds a string. setMacro always stores strings, so values
		// written by it read back cleanly.
		String res = (String)m_lstMacros.get(index);
		return res;
	}

	@Override
	@ScriptAllowed
	public void setMacro(int index, String value) {
		m_lstMacros.put(index, value);
	}
	    private XoneDataObject m_pOwnerObject;
	    private IXmlNode m_xmlNode;
	    private XoneObjectList m_lstVariables;
	    private XoneObjectList m_lstMacros;
	    private boolean m_bFull = false;
	    private String m_strPk = null;
	    private int m_nPkType;
	    private boolean m_bStringPk = false;
	    private IMessageHolder m_messages;
	    private boolean m_bCheckOwner = false;
	    private boolean m_bIsSpecial = false;

	    private boolean m_bUseRaw = false;
	    private boolean m_bLocked = false;
	    private boolean m_bVolatile=false;


		boolean getReplicate() {
			// The "replicate" collection property is parsed as a boolean, and a missing or
			// unparsable value counts as false.
			return StringUtils.ParseBoolValue(CollPropertyValue("replicate"), false);
		}

		@Override
		@ScriptAllowed
		public String getName() {
			return m_strName;
		}

		@Override
		public IXmlNode getData() {
			return m_xmlNode;
		}

		@Override
		@ScriptAllowed
		public XoneApplication getOwnerApp() {
			return m_owner;
		}

		public boolean getSpecial() {
			return m_bIsSpecial;
		}

		public void setSpecial(boolean value) {
			m_bIsSpecial = value;
		}

		public boolean getCheckOwner() {
			return m_bCheckOwner;
		}

		@Override
		public boolean getFull() {
			return m_bFull;
		}

		public void setFull(boolean value) {
			m_bFull = value;
		}

		public boolean getUseRawSql() {
			return m_bUseRaw;
		}

		public void setUseRawSql(boolean value) {
			m_bUseRaw = value;
		}

		public boolean getStringKey() {
			return m_bStringPk;
		}

		public void setOwnerApp(XoneApplication owner) {
			m_owner = owner;
	        // The message holder comes from the owner, so every scripted error path above needs
	        // the owner set first. Otherwise m_messages is null.
	        m_messages = m_owner.getMessageHolder();

	        XoneDataObject pObj = null;
	        // Reassigning the owner also re-parents every item and rebuilds the key table from the
	        // ordered list. Existing key entries are overwritten but never removed.
	        Iterator<XoneDataObject> iterator = m_lstOrderedList.iterator();
	        while(iterator.hasNext())
	        {
	            pObj = iterator.next();
	            pObj.setOwnerCollection(this);

	            String objectId = "";
	            try
	            {
	                objectId = pObj.GetObjectIdString();
	                // Items whose id is empty are kept in the ordered list but cannot be found by
	                // key. An item whose id lookup throws is skipped from the table, and the loop
	                // goes on with the next item.
	                if (!TextUtils.isEmpty(objectId))
	                    m_lstObjectList.put(objectId, pObj);
	            } catch (Exception e)
	            {                e.printStackTrace();
	            }
	        }
		}
		
	    @ScriptAllowed
	    public boolean isFull() 
	    {
	        return getFull();
	    }

	    @Override
	    @ScriptAllowed
	    public XoneDataObject getOwnerObject() {
	        return m_pOwnerObject;
	    }

	    public void setOwnerObject(XoneDataObject value) {
	        m_pOwnerObject = value;
	    }

	    @Override
	    @ScriptAllowed
	    public XoneDataObject getCurrentItem() {
	        return m_pCurrentItem;
	    }

	    public boolean getIsLocked() {
	        return m_bLocked;
	    }

	    @Override
	    @ScriptAllowed
	    public String getIdFieldName() {
	        return m_strPk;
	    }

	    public int getIdFieldType() {
	        return m_nPkType;
	    }

	    public void setIdFieldName(String value) {
	        m_strPk = value;
	    }


	    public boolean getVolatile() {
	        return m_bVolatile;
	    }
	    
	    @Override
	    public IRuntimeScope getScope()
	    {
	    	// The scope is resolved on each call through the owner application's current context,
	    	// so it needs the owner to be set and follows whichever context is current at the
	    	// time.
	    	IRuntimeScope scope = getOwnerApp().getCurrentContext().getCurrentScope();
	    	return scope;
	    }
	    private boolean m_bisIndexed=false;	    
	    public boolean isIndexed()
	    {
	    	return m_bisIndexed;
	    }
}
