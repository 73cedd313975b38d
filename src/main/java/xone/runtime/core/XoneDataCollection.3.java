package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.DataUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable {

    /**
     * Finds the object matching ostDest, reusing the cached instance when its key is already in
     * m_lstObjectList, and otherwise creating, loading and adding a new one. Returns null when no
     * row matches, when loading fails or when AddItem refuses the object.
     */
    private XoneDataObject LookupObject(IXoneObject ostDest) throws Exception {
        XoneDataObject oObject = null;
        String strObjectKEY = null;
        boolean bCreate = false;

        ResultSet pRecordset = null;
        String sRSPK = "";
        Object varRSPK;

        try {
            XoneConnectionData connection = getConnection();
            pRecordset = connection.CreateRecordset(null, new CallParameter(ostDest), -1);

            if (pRecordset == null) {
                String sMsg = m_messages.GetMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_02", "{0} failed. Error executing data access query.");
                sMsg = sMsg.replace("{0}", "CXoneDataCollection::LookupObject");
                throw new XoneGenericException(-5634, sMsg);
            }

            // An empty result is not an error; the recordset is closed here and null is returned.
            if (!pRecordset.next()) {
                pRecordset.close();
                oObject = null;
            } else {
                // The cache key is built only for a single-field key. With a comma-separated key
                // strObjectKEY stays null, so the cache is never consulted and a new object is
                // always created.
                if (m_strPk.indexOf(",") == -1) {
                    strObjectKEY = "";

                    try {
                        varRSPK = pRecordset.getValue(m_strPk, m_nPkType);
                        // Numeric keys are normalised to int before being developed, so a row
                        // value such as 5L gives the same key text as the cached object.
                        varRSPK = !m_bStringPk ? NumberUtils.SafeToInt(varRSPK) : varRSPK;
                        strObjectKEY = DevelopObjectValue(varRSPK);
                    } catch (Exception ignored) {
                    }
                }

                if (!StringUtils.IsEmptyString(strObjectKEY) && m_lstObjectList.containsKey(strObjectKEY)) {
                    oObject = m_lstObjectList.get(strObjectKEY);
                }

                if (oObject == null) {
                    oObject = CreateObject(false);
                    if (oObject == null) {
                        String sMsg = m_messages.GetMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_03", "{0} failed. CreateObject returned NULL.");
                        sMsg = sMsg.replace("{0}", "CXoneDataCollection::LookupObject");
                        throw new XoneGenericException(-5635, sMsg);
                    }
                    bCreate = true;
                }

                boolean bReturn = true;
                // A cached object is reloaded from the row only in volatile collections. Otherwise
                // it keeps its in-memory state and the row is ignored.
                if (bCreate != true) {
                    if (m_bVolatile) {
                        bReturn = oObject.Load(pRecordset);
                    }
                } else {
                    bReturn = oObject.Load(pRecordset);
                }

                // The recordset is closed before AddItem so it is not held open while the object
                // is added.
                pRecordset.close();
                if (!bReturn) {
                    return null;
                } else if (bCreate) {
                    if (!AddItem(oObject)) {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure closes the recordset before rethrowing. A close error here is dropped
            // so that the original exception is the one that propagates.
            if (pRecordset != null) {
                try {
                    pRecordset.close();
                } catch (SQLException ignored) {
                }
            }

            throw e;
        }

        return oObject;
    }

    /**********************************************************************
     Descripción    			: Evaluate all macros in a string
     Parámetros de entrada   	:
     1. strInputText				: (STRING [in, ref]) 	Text to evaluate
     Valor de retorno   		: (STRING) Evaluated text
     **********************************************************************/
    public String EvaluateAllMacros(String strInputText) throws Exception {
        return EvaluateAllMacros(strInputText, false);
    }

    @Override
    public String EvaluateAllMacros(String strInputText, boolean bSqlText) throws Exception {
        String strInput = null;
        String strResult = null;
        String strMacro = null;
        String strMacroValue = null;
        int nLen1 = 0;
        int nLen2 = 0;
        boolean bDoEvaluate = true;

        if (strInputText == null) {
            strResult = null;
        } else {
            strInput = strInputText;
            nLen1 = 0;

            while (nLen1 < strInput.length()) {
                // nLen1 is advanced only past macros left unchanged. After a replacement the scan
                // restarts at the same position, so a value that itself contains a macro is
                // expanded too.
                nLen1 = strInput.indexOf("##", nLen1);
                if (nLen1 == -1) {
                    break;
                }
                nLen2 = strInput.indexOf("##", nLen1 + 2);
                if (nLen2 == -1) {
                    break;
                }

                // strMacro keeps both ## delimiters, for example "##COMPANY##", because macros are
                // stored and looked up with them.
                strMacro = strInput.substring(nLen1, nLen2 + 2);

                bDoEvaluate = true;
                if (!bSqlText) {
                    if (!StringUtils.IsEmptyString(m_strLookupMacroName) && m_strLookupMacroName.equals(strMacro)) {
                        bDoEvaluate = false;
                    }
                }

                if (bDoEvaluate) {
                    strMacroValue = EvaluateMacro(strMacro);
                } else {
                    strMacroValue = strMacro;
                }

                if (!strMacro.equals(strMacroValue)) {
                    // All occurrences are replaced at once, so the same macro is evaluated only
                    // once per pass.
                    strInput = StringUtils.Replace(strInput, strMacro, strMacroValue);
                } else {
                    nLen1 = nLen2 + 2;
                }
            }

            // Markers that are still left, unknown or unterminated, are handed to the
            // application's own macro preparation.
            if (strInput.contains("##")) {
                XoneApplication owner = m_owner;
                strInput = owner.PrepareSqlString(strInput);
            }

            strResult = strInput;
        }

        return strResult;
    }

    /**********************************************************************
     Descripción    			: Evaluate macro (##XXX##)
     Parámetros de entrada   	:
     1. strMacro					: (STRING [in, ref]) 	Macro to evaluate
     Valor de retorno   		: (STRING) Macro value
     **********************************************************************/
    private String EvaluateMacro(String strMacro) throws Exception {
        IXmlNode xmlMacro = null;
        boolean bFilter = false;
        Object varValue = null;
        String strValue = null;
        IXmlNodeList xmlNodes = null;
        String strMask = null;
        String strSql = null;
        String strIdList = "";
        XoneDataObject pCompany = null;
        ResultSet pRecordset = null;

        // Look for the macro node
        xmlMacro = GetNode("macro", "name", strMacro);
        if (xmlMacro != null) {
            // Filter macros have their value developed as a SQL literal and passed through
            // PrepareFilter instead of being inserted as raw text.
            bFilter = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(xmlMacro, "filter"), false);    // Filter macro
        }

        if (m_lstMacros.containsKey(strMacro)) {
            varValue = m_lstMacros.get(strMacro);
            if (bFilter) {
                strValue = DevelopObjectValue(varValue);
            } else {
                strValue = StringUtils.SafeToString(varValue);
            }

            if (!StringUtils.IsEmptyString(strValue)) {
                XoneConnectionData connection = getConnection();
                strValue = connection.PrepareSqlString(strValue);
                return bFilter ? PrepareFilter(strValue) : strValue;
            }
        }

        if (xmlMacro == null) {
            String strResult = strMacro;
            return strResult;
        }

        strValue = XmlUtils.GetNodeAttr(xmlMacro, "value");
        if (StringUtils.IsEmptyString(strValue)) {
            // With no "value" attribute, the value comes from child Node elements. Only an id-list
            // node whose rules pass is used, and only the first such node because of the break.
            xmlNodes = xmlMacro.SelectNodes("Node");
            // Stays empty when no node matches
            strValue = "";

            for (int i = 0; i < xmlNodes.count(); i++) {
                IXmlNode xmlNode = xmlNodes.get(i);

                if (EvaluateNodeRules(xmlNode) &&
                        ("id-list".equals(XmlUtils.GetNodeAttr(xmlNode, "name")))) {
                    strMask = XmlUtils.GetNodeAttr(xmlNode, "mask");
                    strSql = XmlUtils.GetNodeAttr(xmlNode, "sql");

                    pCompany = m_owner.getCurrentCompany();
                    if (pCompany != null) {
                        // The id-list SQL is first expanded with the current company's macros.
                        strSql = pCompany.PrepareSqlString(strSql);
                    }

                    try {
                        // The query runs on a separate new connection rather than the collection's
                        // own.
                        Connection connection = m_connection.GetNewConnection(10, true);
                        if (connection == null) {
                            strValue = m_messages.GetMessage("SYS_MSG_COLL_EVALMACROFAIL_01",
                                    "{0} failed. Error evaluating macro '{1}'. Cannot create new data connection.");
                            strValue = strValue.replace("{0}", "CXoneDataCollection::EvaluateMacro");
                            strValue = strValue.replace("{1}", strMacro);
                            throw new XoneGenericException(-3998, strValue);
                        }

                        if (getIsDebugging() || getOwnerApp().isDebugMode()) {
                            Utils.DebugLog("XoneDatabase.log", "EvaluateMacros (id-list): " + strSql);
                        }

                        pRecordset = m_connection.CreateRecordset(connection, strSql);
                        if (pRecordset == null) {
                            strValue = m_messages.GetMessage("SYS_MSG_COLL_EVALMACROFAIL_02",
                                    "{0} failed. Error evaluating macro '{1}'. Error executing SQL query.");
                            strValue = strValue.replace("{0}", "CXoneDataCollection::EvaluateMacro");
                            strValue = strValue.replace("{1}", strMacro);
                            throw new XoneGenericException(-3999, strValue);
                        }

                        // Ids are read from column "N". A comma is added before every id except
                        // the first, and the id itself is appended in the loop step, giving for
                        // example "3,7,12".
                        for (; pRecordset.next(); strIdList += String.valueOf(DataUtils.RsReadLong(pRecordset, "N"))) {
                            if (!StringUtils.IsEmptyString(strIdList)) {
                                strIdList += ",";
                            }
                        }

                        pRecordset.close();
                    } catch (Exception ex) {
                        if (pRecordset != null) {
                            try {
                                pRecordset.close();
                            } catch (SQLException ignored) {
                            }
                        }

                        throw ex;
                    }

                    // An empty result becomes the literal NULL. For the mask "ID IN (##LIST##)"
                    // this gives "ID IN (NULL)" rather than the invalid "ID IN ()".
                    strValue = StringUtils.Replace(strMask, "##LIST##", StringUtils.IsEmptyString(strIdList) ? "NULL" : strIdList);
                    break;
                }
            }
        }

        XoneConnectionData connection = getConnection();
        strValue = connection.PrepareSqlString(strValue);
        // Remaining ##BIT## operators are turned into the connection's own syntax.
        if (strValue.indexOf("##") != -1) {
            strValue = connection.ReplaceCustomOper(this, strValue, "##BIT##");
        }

        return bFilter ? PrepareFilter(strValue) : strValue;
    }

    /**********************************************************************
     Descripción    			: Check node rules of macro node / node
     Parámetros de entrada   	:
     1. xmlNode					: (IXmlNode [in])    xml node
     Valor de retorno   		: (BOOL) TRUE = rules ok
     **********************************************************************/
    private boolean EvaluateNodeRules(IXmlNode xmlNode) throws Exception {
        boolean bResult = false;
        XoneDataObject pCompany = null;
        boolean bAndCollection = true;
        IXmlNodeList xmlRules = null;
        IXmlNode xmlRule = null;

        xmlRules = xmlNode.SelectNodes("rule");
        pCompany = null;

        for (int i = 0; i < xmlRules.count(); i++) {
            xmlRule = xmlRules.get(i);

            if (XmlUtils.GetNodeAttr(xmlRule, "scope").equals("current-enterprise")) {
                if (pCompany == null) {
                    pCompany = m_owner.getCompany();
                }

                if (pCompany == null) {
                    return false;
                } else if (!pCompany.EvaluateRule(xmlRule)) {
                    return false;
                }
            }
        }

        bResult = bAndCollection;
        return bResult;
    }

    /**********************************************************************
     Descripción    			: Prepare and develop object value to form a correct
     SQL string
     Parámetros de entrada   	:
     1. varValue					: ( ref VARIANT [in]) 	Object value
     2. bCorrectString		: (BOOL [in]) TRUE = prepare external data string
     Valor de retorno   		: (STRING) Developed value
     **********************************************************************/
    // Assumes TRUE if bCorrectString parameter is not supplied
    public String DevelopObjectValue(Object varValue, boolean bCorrectString) {
        return getConnection().DevelopObjectValue(varValue, bCorrectString);
    }

    public String DevelopObjectValue(Object varValue) {
        return DevelopObjectValue(varValue, true);
    }

	/**********************************************************************
	Descripción    			: Create and return a propertyImpl manager object
							to manage complex propertyImpl operations
	Parámetros de entrada   : 
		1. propertyImpl					: (STRING) 	Property name
		2. vtParams				: (VARIANT []) 	Parameters array
	Valor de retorno   		: (VARIANT) XoneVBSPropertyManager object
	**********************************************************************/
	@Override
	public Object GetPropertyManager(String strMethod, Object[] vtParams){
		XoneApplication pOwner = getOwnerApp();
		IRuntimeTypeInfo oTypeInfo = GetTypeInfo(strMethod);

		XoneVBSPropertyManager oPropManager = new XoneVBSPropertyManager(strMethod, this, pOwner, oTypeInfo);
		oPropManager.setParameters(vtParams);

		return oPropManager;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String typeName){
		XoneApplication pOwner = getOwnerApp();

		return pOwner.GetTypeInfo("XoneDataCollection", typeName);
	}

	/**********************************************************************
	Descripción    			: Implements IRuntimeObject
	Parámetros de entrada   : 
		1. strMethod				: (STRING[in, ref]) 	Operation to invoke
		2. wFlags					: (WORD [in]) 		Flags parameter
		3. vtParams				: (VARIANT [in]) 	Parameters array
	Valor de retorno   		: (VARIANT) Operation result
	**********************************************************************/
	@Override
	public Object Invoke(String strMethod, int wFlags, Object[] vtParams) throws Exception {
		String strMethodL = null;

		strMethodL = strMethod.toLowerCase();

		if (strMethodL.equals("additem")) {
			return WrapAddItem(vtParams);
		} else if (strMethodL.equals("browsedeleteall")) {
			return BrowseDeleteAll();
		} else if (strMethodL.equals("browsedeletewithnorules")) {
			return BrowseDeleteWithNoRules();
		} else if (strMethodL.equals("clear")) {
			return Clear();
		} else if (strMethodL.equals("collpropertyvalue")) {
			return WrapCollPropertyValue(vtParams);
		} else if (strMethodL.equals("createclone")) {
			return CreateClone();
		} else if (strMethodL.equals("createobject")) {
			return WrapCreateObject(vtParams);
		} else if (strMethodL.equals("currentitem")) {
			return getCurrentItem() == null ? null : getCurrentItem();
		} else if (strMethodL.equals("deleteall")) {
			return DeleteAll();
		} else if (strMethodL.equals("deleteitem")) {
			return WrapDeleteItem(vtParams);
		} else if (strMethodL.equals("executesqlstring")) {
			return WrapExecuteSqlString(vtParams);
		} else if (strMethodL.equals("getproperties") || strMethodL.equals("getxmlnode")) {
			return new XoneXmlObjectWrapper(m_owner, m_xmlNode);
		} else if (strMethodL.equals("generaterowid")) {
			return GenerateRowId();
		} else if (strMethodL.equals("group")) {
			return WrapGroup(vtParams);
		} else if (strMethodL.equals("item")) {
			return WrapGetItem(vtParams);
		} else if (strMethodL.equals("swapitems")) {
			return WrapSwapItems(vtParams);
		} else if (strMethodL.equals("loadall")) {
			return LoadAll();
		} else if (strMethodL.equals("lock")) {
			Lock();
		} else if (strMethodL.equals("endbrowse")) {
			return EndBrowse();
		} else if (strMethodL.equals("findobject")) {
			return WrapFindObject(vtParams);
		} else if (strMethodL.equals("macro")) {
			return WrapMacro(strMethod, wFlags, vtParams);
		} else if (strMethodL.equals("movefirst")) {
			return MoveFirst();
		} else if (strMethodL.equals("movelast")) {
			return MoveLast();
		} else if (strMethodL.equals("movenext")) {
			return MoveNext();
		} else if (strMethodL.equals("moveprevious")) {
			return MovePrevious();
		} else if (strMethodL.equals("objectindex")) {
			return WrapObjectIndex(vtParams);
		} else if (strMethodL.equals("propertyname")) {
			return WrapPropertyName(vtParams);
		} else if (strMethodL.equals("propertytitle")) {
			return WrapPropertyTitle(vtParams);
		} else if (strMethodL.equals("propertygroup")) {
			return WrapPropertyGroup(vtParams);
		} else if (strMethodL.equals("proptype")) {
			return WrapPropType(vtParams);
		} else if (strMethodL.equals("propvisibility")) {
			return WrapPropVisibility(vtParams);
		} else if (strMethodL.equals("removeitem")) {
			return WrapRemoveItem(vtParams);
		} else if (strMethodL.equals("reload")) {
			return WrapReload(vtParams);
		} else if (strMethodL.equals("saveall")) {
			return SaveAll();
		} else if (strMethodL.equals("startbrowse")) {
			return WrapStartBrowse(vtParams);
		} else if (strMethodL.equals("setcnnstring")) {
			return WrapSetCnnString(vtParams);
		} else if (strMethodL.equals("unlock")) {
			Unlock();
		} else if (strMethodL.equals("variables")) {
			return WrapMacro(strMethod, wFlags, vtParams);
		} else if (strMethodL.equals("varianttostring")) {
			return WrapVariantToString(strMethod, vtParams);
		} else if (strMethodL.equals("loadfromjson")) {
			return loadFromJson(vtParams);
		} else if (strMethodL.equals("dosearch")) {
			return DoSearch(vtParams);
		} else if (strMethodL.equals("filter") || strMethodL.equals("linkfilter") ||
				strMethodL.equals("developedfilter") || strMethodL.equals("developedlinkfilter") ||
				strMethodL.equals("sort") || strMethodL.equals("accessstring") ||
				strMethodL.equals("developedaccessstring") || strMethodL.equals("ownerobject") ||
				strMethodL.equals("count") || strMethodL.equals("browselength") || strMethodL.equals("full") ||
				strMethodL.equals("groupcount") || strMethodL.equals("idfieldname") ||
				strMethodL.equals("idoutcurrency") || strMethodL.equals("isbrowsing") ||
				strMethodL.equals("islocked") || strMethodL.equals("macrocount") ||
				strMethodL.equals("multiplekey") || strMethodL.equals("name") || strMethodL.equals("ownerapp") ||
				strMethodL.equals("propertycount") || strMethodL.equals("stringkey") ||
				strMethodL.equals("updateidfieldname")) {
			return WrapNormalProperty(strMethodL, wFlags, vtParams);
		} else {
			String sMsg = m_messages.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Undefined Method/Function/Property '{0}'");
			sMsg = sMsg.replace("{0}", strMethod);
			throw new XoneGenericException(-91100, sMsg);
		}
		return null;
	}

	private Object WrapVariantToString(String strMethod, Object[] vtParams) throws XoneGenericException {
		Object vValue = null;
		int iFormat = 0;
	
		CheckNullParameters(strMethod, vtParams);
		// Accepts one or two arguments. The format defaults to 0, which leaves date values
		// unchanged.
		switch (vtParams.length) {
			case 1:
				vValue = vtParams[0];
				iFormat = 0;
				break;
			case 2:
				vValue = vtParams[0];
				iFormat = NumberUtils.SafeToInt(vtParams[1]);
				break;
			default:
				throw new XoneGenericException(-90105, "Error de ejecucion. Numero incorrecto de parametros para 'VariantToString'");
		}
	
	
		return variantToString(vValue, iFormat);
	}

	@ScriptAllowed
	public XoneDataCollection loadFromJson(Object... vParams) throws Exception {
		final String CTE_FUNCTION = "loadFromJson";

		Utils.CheckNullParameters(CTE_FUNCTION, vParams);
		Utils.CheckIncorrectParamCount(CTE_FUNCTION, vParams, 1);

		JSONArray array;

		if (vParams[0] instanceof NativeArray) {
			final NativeArray jsArray = (NativeArray) vParams[0];
			array = new JSONArray();

			for (int i = 0; i < jsArray.getLength(); i++) {
				array.put(i, jsArray.get(i));
			}
		} else if (vParams[0] instanceof JSONArray) {
			array = (JSONArray) vParams[0];
		} else {
			String json = StringUtils.SafeToString(vParams[0]);
			// Text is parsed before ClearCollection, so malformed JSON throws while the existing
			// items are still in place.
			array = new JSONArray(json);
		}

		ClearCollection();
		loadFromJsonArray(this, array);

		return this;
	}

	private static void loadFromJsonArray(XoneDataCollection collection, JSONArray array) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			final XoneDataObject dataObject = new XoneDataObject(collection);
			// Each element must be a JSON object; anything else fails the cast.
			final JSONObject jsonObject = (JSONObject) array.get(i);

			final Iterator<String> keys = jsonObject.keys();

			// Cargar las propiedades del jsonObject como pares clave-valor en el XoneDataObject
			while (keys.hasNext()) {
				final String key = keys.next();
				final Object value = jsonObject.get(key);

				// A nested array fills the content collection of the same name, and that content
				// must be declared on the object. Every other value is stored as a property.
				if (value instanceof JSONArray) {
					final XoneDataCollection contentCollection = dataObject.Contents(key);
					if (contentCollection == null) {
						throw new Exception("loadFromJson(): Content collection " + key + " not found");
					}

					loadFromJsonArray(contentCollection, (JSONArray) value);
				} else {
					dataObject.put(key, value);
				}
			}

			// Each object is added at its array position, which keeps the JSON order.
			collection.AddItem(dataObject, i);
		}
	}

	@Override
	public String variantToString(Object vValue, int iFormat) {
		String sValue = null;
		boolean bClean = false;

		if ((vValue instanceof Date || vValue instanceof Calendar) && iFormat != 0) {
			Calendar tmVal = null;

			if (vValue instanceof Calendar) {
				// The calendar is cloned so the caller's value is not changed by the time
				// adjustments.
				tmVal = (Calendar) ((Calendar) vValue).clone();
				vValue = tmVal;
			} else {
				vValue = ObjUtils.SafeToDate(vValue);
				tmVal = (Calendar)vValue;
			}

			if ((iFormat & 3) != 0) {
				tmVal.set(Calendar.HOUR, 0);
				tmVal.set(Calendar.MINUTE, 0);
				tmVal.set(Calendar.SECOND, 0);
				
				if ((iFormat & 1) != 0) {
					bClean = true;
				}
			} else if ((iFormat & 4) != 0) {
				tmVal.set(Calendar.HOUR, 23);
				tmVal.set(Calendar.MINUTE, 59);
				tmVal.set(Calendar.SECOND, 59);
			}
		}

		sValue = getConnection().DevelopObjectValue(vValue);
		if (bClean) {
			StringUtils.removeChars(sValue, " 00:00:00");
		}

		if ((iFormat & 8) != 0) {
			sValue = Utils.cleanStringValue(sValue);
		}

		return sValue;
	}

	@Override
	public String variantToString(Object vValue, int iFormat, String sFormat) {
		String sValue = null;
		boolean bClean = false;

		if ((vValue instanceof Date || vValue instanceof Calendar) && iFormat != 0) {
			Calendar tmVal = null;

			if (vValue instanceof Calendar) {
				tmVal = (Calendar) ((Calendar) vValue).clone();
				vValue = tmVal;
			} else {
				vValue = ObjUtils.SafeToDate(vValue);
				tmVal = (Calendar)vValue;
			}

			if ((iFormat & 3) != 0) {
				tmVal.set(Calendar.HOUR, 0);
				tmVal.set(Calendar.MINUTE, 0);
				tmVal.set(Calendar.SECOND, 0);
				if ((iFormat & 1) != 0) {
					bClean = true;
				}
			} else if ((iFormat & 4) != 0) {
				tmVal.set(Calendar.HOUR, 23);
				tmVal.set(Calendar.MINUTE, 59);
				tmVal.set(Calendar.SECOND, 59);
			}

			if (TextUtils.isEmpty(sFormat)) {
				sFormat = "yyyy-MM-dd HH:mm:ss";
			}
		}

		sValue = getConnection().DevelopObjectValue(vValue, sFormat, false);

		if (bClean) {
			StringUtils.removeChars(sValue, " 00:00:00");
		}
		if ((iFormat & 8) != 0) {
			sValue = Utils.cleanStringValue(sValue);
		}

		return sValue;
	}

	/**
	 * Reload needs exactly one XML node, given either directly or inside a script XML wrapper. Any
	 * other type is rejected.
	 */
	private boolean WrapReload(Object[] vtParams) throws Exception {
		final String FUNCTION = "Reload";

		CheckNullParameters(FUNCTION, vtParams);
		CheckIncorrectParamCount(FUNCTION, vtParams, 1);

		final IXmlNode xmlData;
		if (vtParams[0] == null) {
			throw new NullPointerException(FUNCTION + "(): Empty XML node argument");
		}

		if (vtParams[0] instanceof XmlNode) {
			xmlData = (XmlNode) vtParams[0];
		} else if (vtParams[0] instanceof XoneXmlObjectWrapper) {
			xmlData = ((XoneXmlObjectWrapper) vtParams[0]).getInnerNode();
		} else {
			throw new IllegalArgumentException(FUNCTION + "(): Invalid parameter of type " + vtParams[0].getClass().getSimpleName());
		}

		return Reload(xmlData);
	}

	private Object WrapObjectIndex(Object[] vtParams) {
		final String METHOD_NAME = "ObjectIndex";

		CheckNullParameters(METHOD_NAME, vtParams);
		CheckIncorrectParamCount(METHOD_NAME, vtParams, 1);

		// Only data objects have an index here; any other argument is a type mismatch.
		if (!(vtParams[0] instanceof XoneDataObject)) {
			throw new XoneGenericException(-9100, "VBS Runtime Error. Type Mismatch (1)");
		}

		return ObjectIndex((XoneDataObject)vtParams[0]);
	}

	public Object WrapExecuteSqlString(Object[] vtParams) throws Exception {
		String strSqltext = null;

		CheckNullParameters("ExecuteSqlString", vtParams);
		CheckIncorrectParamCount("ExecuteSqlString", vtParams, 1);
		strSqltext = StringUtils.SafeToString(vtParams[0]);

		// Macros in the statement are expanded before it is run on the collection's connection.
		strSqltext = PrepareSqlString(strSqltext, false, false);

		XoneConnectionData connection = getConnection();
		return connection.ExecuteSqlString(strSqltext);
	}

    private String m_strLookupMacroName;
    private Hashtable<String, XoneDataObject> m_lstObjectList;
    private XoneConnectionData m_connection;
    private String m_strPk;
    private boolean m_bVolatile;
    private IMessageHolder m_messages;
    private IXmlNode m_xmlNode;
    private XoneObjectList m_lstMacros;
    private boolean m_bStringPk;
    private int m_nPkType;
    private XoneApplication m_owner;
}
