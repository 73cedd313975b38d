package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.sqlparser.QueryField;
import com.pelvera.android.sqlparser.QueryTable;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import xone.interfaces.IRuntimeObject;
import xone.utils.ManualResetEvent;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable {
	
	private Integer m_zero = Integer.valueOf(0);
	
	public static final int PROP_TYPE_INTEGER = 0;
	public static final int PROP_TYPE_STRING = 1;
	public static final int PROP_TYPE_DOUBLE = 2;
	public static final int PROP_TYPE_DATE = 3;
	public static final int PROP_TYPE_RESULTSET = 0;

	public static final Parcelable.Creator<XoneDataCollection> CREATOR = new Parcelable.Creator<XoneDataCollection>() {
		@Override
		public XoneDataCollection createFromParcel(Parcel in) {
			return new XoneDataCollection(in);
		}

		@Override
		public XoneDataCollection[] newArray(int size) {
			return new XoneDataCollection[size];
		}
	};

	private final int UNIQUE_ID;

	protected Object m_locker = new Object();

	private String m_strConnectionName;
	private String m_strName;
	private String m_strPrefix;
	private IXmlNode m_xmlNode;
	private ResultSet m_rs;
	private XoneApplication m_owner;
	
	private ConcurrentHashMap <String, EventHolderList> mapEvents;

	@SuppressWarnings("unused")
	private boolean m_bDebug;

	private String m_strPk;
	private int m_nPkType;

	private Hashtable<String, XoneDataObject> m_lstObjectList;
	private Vector<XoneDataObject> m_lstOrderedList;
	private Vector<XoneDataObject> m_lstObjectLru;

	private XoneObjectList m_lstMacros;
	private XoneObjectList m_lstVariables;
	
	private Vector<String> m_lstKeyFields;

	private String m_strFilter;
	private String m_strLinkFilter;
	private String m_strSort;

	private String m_strAccessString;
	private String m_strObjectName;
	private String m_strProgId;
	private String m_strClassName;
	protected String m_strContentsName;
	private String m_strParentCollection;
	protected int m_nVersionXml;

	protected String m_strColorViewField;
	protected String m_strDateFromField;
	protected String m_strDateToField;

	private boolean m_bVolatile;
	private boolean m_bLocked;
	private boolean m_bDeferredLoad;

	private boolean m_bParseSQL;

	private long m_nMaxRows;
	private long m_nCurrentIndex;
	
	private SqlParser m_parsedAccessString;

	private boolean m_bObjLoadAll;

	private int m_nThreshold;

	private int m_nPropertyCount;
	private int m_nGroupCount;
	private long m_nBrowseLength;
	@SuppressWarnings("unused")
	private boolean m_bisIndexed;
	private int m_nPropIdxOffset;
	private boolean m_bHasTopRow;

	private boolean m_bIsClearing;

	private Hashtable<String, String> m_lstFieldMappings;

	private boolean m_bFollowRules;
	private boolean m_bFull;
	
	private XmlNodeList m_lstProperties;
	protected Hashtable<String, String> m_lstPropTypes;
	protected Hashtable<String, String> m_lstPropTitles;

	private boolean m_bHasXlatProps;
	private boolean m_bIsSpecial;
	private boolean m_bSingleObject;
	private boolean m_bUseRaw;
	private boolean m_bMultipleKey;
	private boolean m_bStringPk;
	private boolean m_bXlatExist;
	private boolean m_bCheckOwner;
	@SuppressWarnings("unused")
	private boolean m_bLoadLayouts;

	private IMessageHolder m_messages;
	
	private List<String> m_lstFormulaProps;
	private List<String> m_lstBitProps;

	protected XoneViewLayoutV2 m_layout;

	private boolean m_bUseObjectsInRestore;

	protected boolean m_bPropsCollected = false;

	protected ManualResetEvent m_propsCollected;

	private String m_strUpdateObject;

	private String m_strLookupMacroName;

	private Vector<XoneDataObject> m_lstCopyList;
	
	protected Hashtable<String, IFormulaParser> m_formulas;

	private long m_nCurrentRow;
	
	private long m_nBrowseOrder;
	private XoneDataObject m_pTopRowItem;
	private XoneDataObject m_pCurrentItem;
	private XoneDataObject m_pOwnerObject;
	
	private XoneConnectionData m_connection;
	
	private String mCacheJSONProperties = null;

	private XoneDataCollection m_parent;
	
	private HashMap<String, IXmlNode> m_cachePlatformNodes;
	
	/**
	 * The id is read before the remaining fields, so it must also be written first on the writing
	 * side.
	 */
	public XoneDataCollection(Parcel in) {
		super();
		UNIQUE_ID = in.readInt();
		readFromParcel(in);
	}

	public XoneDataCollection(XoneApplication owner, IXmlNode data, int xmlVersion)  {
		UNIQUE_ID = XoneApplication.getObjectId();
		
		m_owner = owner;
	    m_xmlNode = data;
	    m_strPk = "ID";
	    m_nPkType = PROP_TYPE_RESULTSET;
	    m_lstObjectList = new Hashtable<String, XoneDataObject>();
	    m_lstOrderedList = new Vector<XoneDataObject>();
	    m_lstObjectLru = new Vector<XoneDataObject>();
	    m_lstMacros = new XoneObjectList();
	    m_lstVariables = new XoneObjectList();
	    m_lstKeyFields = new Vector<String>();
	    // A value of -1 marks these counts as not yet computed.
	    m_nPropertyCount = -1;
	    m_nGroupCount = -1;
	    m_nBrowseLength = -1;
	    m_nPropIdxOffset = 0;
	    m_lstFieldMappings = new Hashtable<String, String>();

	    m_bFollowRules = true;
	    m_lstProperties = new XmlNodeList();
	    m_messages = owner.getMessageHolder();
	    
	    m_lstFormulaProps = new ArrayList<String>();
	    m_lstBitProps = new ArrayList<String>();
	    
	    m_formulas = new Hashtable<String, IFormulaParser>();
	    
	    m_cachePlatformNodes = new HashMap<String, IXmlNode>();
	    
	    m_nVersionXml = xmlVersion;
	}
	
	public XoneDataCollection(XoneDataCollection collection, String strAlias, int xmlVersion) throws Exception {
		this(collection.getOwnerApp(), collection.getData(), xmlVersion);
		
		// An alias reuses the source collection's properties, types and titles, so it is marked as
		// already collected and has no wait handle.
		m_propsCollected = null;
		m_layout = collection.getViewLayout();
		m_lstProperties = collection.getPropertyList();
		m_lstPropTypes = collection.getTypeList();
		m_lstPropTitles = collection.getTitleList();
		m_bPropsCollected = true;
		m_parent = collection.getParentCollection();
		m_strContentsName = strAlias;
		
		// Only formula parsers of the concrete FormulaParser type are copied; other IFormulaParser
		// implementations are dropped from the alias.
		if (collection.HasFormulas()) {
			m_formulas = new Hashtable<String, IFormulaParser>();
			for (Enumeration<String> eKeys = collection.getFormulas().keys(); eKeys.hasMoreElements();) {
				String key = eKeys.nextElement();
				IFormulaParser value = collection.getFormulas().get(key);
				if (value instanceof FormulaParser) {
					m_formulas.put(key, (FormulaParser) value);
				}
			}
		}
		
	}	

	@Override
	public XoneDataObject get(String key, Object value) throws Exception {
		return this.GetObject(key, value);
	}
	
	public XoneDataObject GetObject(String strPk, Object pValue) throws Exception {
		return GetObject(strPk, pValue, true);
	}
	
	public XoneDataObject GetObject(String strPk, Object pValue, boolean checkInList) throws Exception {
		return GetObject(strPk, pValue, checkInList, true);
	}


	public XoneDataObject GetObject(String strPk, Object pValue, boolean checkInList, boolean canRequery)
			throws Exception {
	
		// The loaded objects are scanned in display order first, so an object already in memory
		// wins over a fresh query even when canRequery is true.
		Enumeration<XoneDataObject> elements = m_lstOrderedList.elements();
		while (elements.hasMoreElements()) {
			XoneDataObject obj = elements.nextElement();
			Object fieldValue = obj.get(strPk);
			if (ObjUtils.EqualObj(fieldValue, pValue)) {
				return obj;
			}
		}
	
		// Lookup by "MAP_$KEY" and lookups on special collections never go to the database; they
		// are resolved only from the objects already loaded.
		if (canRequery && !(strPk.equals("MAP_$KEY") || m_bIsSpecial)) {
			String strKey = GenerateKeySearch(strPk, pValue);
			String sqlSentence = GenerateSearchSql(strKey);
			
			XoneDataObject searchResult = LookupObject(sqlSentence,
					strKey, IsSqlPrefiltered());
			if (searchResult != null) {
				searchResult.OnNormalSearh();
			}
			return searchResult;
		}
		
		return null;
	}

	public XoneDataObject GetObject(IRuntimeObject datosIni) throws Exception {
		if (datosIni instanceof IXoneObject) {
			return LookupObject((IXoneObject) datosIni);
		}
		return null;
	}
	
	public XoneDataObject GetObject(IXoneObject datosIni) throws Exception {
		return LookupObject(datosIni);
	}
	
	@Override
	public boolean AddItem(IXoneObject nObj) throws Exception {
		// Casting to XoneDataObject means other IXoneObject implementations fail here. A
		// functionId of -1 appends at the end.
		return AddItem((XoneDataObject)nObj, -1);
	}
	
	public boolean AddItem(XoneDataObject nObj, int functionId)
			throws Exception {
		
		// Any pending copy list is discarded, because it no longer matches the contents once an
		// item is added.
		if (m_lstCopyList != null) {
			m_lstCopyList.removeAllElements();
			m_lstCopyList = null;
		}
		
		String strKey;

		strKey = nObj.GetObjectIdString();
		
		// The literal id "NULL" is handled like a missing id, so such objects are never indexed by
		// key and can only be reached through the ordered list.
		if ("NULL".equals(strKey)) {
			strKey = null;
		}
			
		if (!StringUtils.IsEmptyString(strKey)) {
			boolean addKey = false;
			if (!m_lstObjectList.containsKey(strKey)) {
				addKey = true;
			} else {
				XoneDataObject currentObj = m_lstObjectList
						.get(strKey);
				// An existing key is overwritten only when it maps to a different object, so
				// re-adding the same instance leaves the map unchanged.
				if (currentObj == null || !currentObj.equals(nObj))
					addKey = true;
			}
			if (addKey) {
				m_lstObjectList.put(strKey, nObj);
			}
		}

		// With a threshold set, the LRU vector mirrors the ordered list. Removing the object first
		// and appending it again at the end makes index 0 the least recently added entry.
		if (m_nThreshold > 0) // Adjust LRU Vector
		{
			if (m_lstObjectLru.contains(nObj)) 
				m_lstObjectLru.removeElement(nObj);
	
			// If fifo queue is full, we need to remove oldest item.
			if (m_lstOrderedList.size() >= m_nThreshold) {
				XoneDataObject obj = m_lstObjectLru.elementAt(0);
	
				strKey = obj.GetObjectIdString();
				
				if (!StringUtils.IsEmptyString(strKey)) // We have to remove obj from lst objects
				{
					if (m_lstObjectList.containsKey(strKey)) 
						m_lstObjectList.remove(strKey);
				}
	
				m_lstOrderedList.removeElement(obj);
				m_lstObjectLru.removeElement(obj);
			}
		}

		// Take care of position
		if (functionId >= 0) {
			if (m_lstOrderedList.size() > functionId) {
				m_lstOrderedList.insertElementAt(nObj, functionId);
			} else {
				m_lstOrderedList.addElement(nObj);
			}
		} else {
			if (!m_lstOrderedList.contains(nObj)) {
				m_lstOrderedList.addElement(nObj);
			}
		}

		if (m_nThreshold > 0) {
			m_lstObjectLru.addElement(nObj);
		}
		
		// Special collections are never requeried, so their browse length is simply the number of
		// objects held in memory.
		if (m_bIsSpecial) {
			m_nBrowseLength = m_lstOrderedList.size();
		}

		return true;
	}
	
	@Override
	public XoneDataObject CreateObject() throws XoneGenericException, InterruptedException {		
		return CreateObject(true);
	}
	
	public XoneDataObject CreateObject(boolean strText)
			throws XoneGenericException, InterruptedException {
		XoneDataObject nObject;
		String strClass;

		// The resolved class name is cached on first use; later calls only run CheckClassName on
		// the cached name.
		if (StringUtils.IsEmptyString(m_strClassName)) {
			strClass = m_owner.GetClassName(m_strProgId);

			m_strClassName = strClass;
		} else	{
			strClass = m_owner.CheckClassName(m_strClassName);
		}
		
		// The layout has to be fully loaded before the object is created, because OnCreate may
		// depend on it. This call can block and throw InterruptedException.
		if (m_layout != null)	{
			// fuerza a cargar el layout del objeto
			m_layout.waitUntilReady();
		}

		if (StringUtils.IsEmptyString(strClass)) {
			nObject = new XoneDataObject(this);
		} else if (strClass.equalsIgnoreCase("xonedataobject")) {
			nObject = new XoneDataObject(this);
		} else if (strClass.equalsIgnoreCase("xoneuser")) {
			nObject = new XoneUser(this);
		} else if (strClass.equalsIgnoreCase("xonecompany")) {
			nObject = new XoneCompany(this);
		} else {
			nObject = new XoneDataObject(this);
		}

		nObject.OnCreate(strText);
		return nObject;
	}

	private boolean IsUnionQuery() throws Exception {
		return IsUnionQuery(null);
	}
	
	private boolean IsUnionQuery(SqlParser parser) throws Exception {
		if (parser == null) {
			if (m_parsedAccessString == null) {
				if (!ParseAccessString()) {
					XoneGenericException e = new XoneGenericException(-10990, m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection '{1}'").replace("{0}", "CXoneDataCollection::IsUnionQuery").replace("{1}", m_strName));
					throw e;
				}
			}

			parser = m_parsedAccessString;
		}
		
		if (parser != null) {
			return parser.getIsUnionQuery();
		}
		return false;
	}
	
	/**
	 * A collection counts as prefiltered if its own query, or any branch of a union, has a WHERE
	 * or HAVING clause.
	 */
	private boolean IsSqlPrefiltered() throws Exception {		
		if (!m_bParseSQL) {
			return false;
		}

		if (m_parsedAccessString == null) {
			if (!ParseAccessString()) {
				XoneGenericException e = new XoneGenericException(-6631, m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection '{1}'").replace("{0}", "CXoneDataCollection::IsSqlPrefiltered").replace("{1}", m_strName));
				throw e;
			}
		}
			
		if (!StringUtils.IsEmptyString(m_parsedAccessString.GetWhereSentence())) {
			return true;
		}								
		if (!StringUtils.IsEmptyString(m_parsedAccessString.getHavingSentence())) {
			return true;
		}						
		if (m_parsedAccessString.getIsUnionQuery()) {
			for (int iCount = 0; iCount < m_parsedAccessString.getUnionQueries().size(); iCount++) {
				SqlParser parser = (SqlParser) m_parsedAccessString.getUnionQueries().elementAt(iCount);
				if (!StringUtils.IsEmptyString(parser.GetWhereSentence())) {
					return true;
				}
				if (!StringUtils.IsEmptyString(parser.getHavingSentence())) {
					return true;
				}
			}
		}

		return false;
	}

	private String GetAccessString() throws Exception {
		
		//ojo, no cogemos el access string con raw!
		String strText = m_strAccessString;

		// Macros are expanded only when the "##" marker is present. The raw access string is never
		// used here.
		if (strText.indexOf("##") != -1) {
			strText = this.EvaluateAllMacros(strText);
		}
		return strText;
	}

	@Override
	public String QualifyField(String strField) throws Exception {
		return QualifyField(strField, null);
	}
	
	@Override
	public String QualifyField(String strField, SqlParser parser) throws Exception {
		String strNewFieldName;
		
		if (!m_bUseRaw) {
			return strField;
		}
		
		if (StringUtils.IsEmptyString(strField)) {
			return strField;
		}
		
		if (IsNotFieldName(strField))	{
			return strField;
		}

		// Qualified names are cached per collection name in the application, shared across
		// instances, and guarded by locking on the table itself.
		Hashtable <String, String> cacheQualifiedNames = m_owner.GetQualifyCache(m_strName);
		if(cacheQualifiedNames != null) {
			synchronized (cacheQualifiedNames) {
				if (cacheQualifiedNames.containsKey(strField)) {
					return cacheQualifiedNames.get(strField);
				}
			}
		}

		// Bit and formula properties are not real columns, so they are returned as given and never
		// cached.
		if (m_lstBitProps.contains(strField)) {
			return strField;
		}
		
		if (m_lstFormulaProps.contains(strField)) {
			return strField;
		}
		
		// An explicit "qualifier" field property overrides anything derived from the SQL.
		strNewFieldName = FieldPropertyValue(strField, "qualifier");
		if (!StringUtils.IsEmptyString(strNewFieldName)) {
			if (cacheQualifiedNames != null) {
				synchronized (cacheQualifiedNames) {
					cacheQualifiedNames.put(strField, strNewFieldName);
				}
			}
			
			return strNewFieldName;
		}

		if (parser == null) {
			// Without a supplied parser and with SQL parsing off, no qualification is possible, so
			// the name is returned unchanged.
			if ((m_parsedAccessString == null) && (!m_bParseSQL)) {
				return strField;
			}

			if (!ParseAccessString()) {
				throw new XoneGenericException(-123343, m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR", "Cannot parse SQL sentence for the collection."));
			}
				
			parser = m_parsedAccessString;
		}

		// Check that this field is in fact part of this collection, if not, dont prepend any qualifier

		// Primary key is allowed, even if its not a property
		if (!strField.equals(m_strPk)) {// si no es la PK me fijo si es una prop
			// Names that are not properties are left unqualified, except the row id and
			// OBJTIMESTAMP columns. An unknown MAP_ name is treated as an error.
			if (!FieldExists(strField)) {
				if (strField.startsWith("MAP_"))
					throw new Exception("No se puede cualificar el campo '" + strField + "' porque no está definido en la colección '" + this.m_strName + "'");
				
				if ( (strField.equals(m_connection.getRowIdFieldName())) || (strField.equals("OBJTIMESTAMP"))) {
					// allow pass
				}
				else
					return strField;
			}
		}

		// MAP_ fields are matched by their alias in the select list and are replaced by the
		// underlying expression.
		if (strField.startsWith("MAP_")) {
			for (int iCount = 0; iCount < parser.getQueryFields().size(); iCount++) {
				QueryField qf = (QueryField) parser.getQueryFields().elementAt(iCount);
	
				if (qf.getAlias().equals(strField)) {
					if (cacheQualifiedNames != null) {
						synchronized (cacheQualifiedNames) {
							cacheQualifiedNames.put(strField, qf.getName());
						}
					}
					return qf.getName();
				}
			}
		} else {
			// For example, field "NAME" matches select item "t1.NAME". When the item has an alias,
			// the alias must equal the field name, ignoring case.
			String near = "." + strField;

			for (int iCount = 0; iCount < parser.getQueryFields().size(); iCount++) {
				QueryField qf = (QueryField) parser.getQueryFields().elementAt(iCount);

				if (qf.getName().endsWith(near)) {
					String retval = null;
					if (StringUtils.IsEmptyString(qf.getAlias())) {
						retval = qf.getName();
					} else {
						if (qf.getAlias().compareToIgnoreCase(strField) == 0)	{
							retval = qf.getName();
						}
					}
	
					if (!StringUtils.IsEmptyString(retval)) {
						if (cacheQualifiedNames != null) {
							synchronized (cacheQualifiedNames) {
								cacheQualifiedNames.put(strField, retval);
							}
						}
						return retval;
					}
				}
			}

		}

		for (int iCount = 0; iCount < parser.getQueryFields().size(); iCount++) {
			QueryField qf = (QueryField) parser.getQueryFields().elementAt(iCount);

			// A "t1.*" select item qualifies any remaining field as "t1.<field>".
			if (qf.getName().endsWith(".*")) {
				strNewFieldName = qf.getName().substring(0, qf.getName().indexOf(".*"));
				strNewFieldName += "." + strField;
				
				if (cacheQualifiedNames != null) {
					synchronized (cacheQualifiedNames) {
						cacheQualifiedNames.put(strField, strNewFieldName);
					}
				}				
				return strNewFieldName;
			}
		}

		QueryTable qt = parser.getTableFrom();
		if (qt != null) {
			String qualifier = qt.getAlias();
			if (!StringUtils.IsEmptyString(qualifier)) {
				strNewFieldName = qualifier + "." + strField;
				if (cacheQualifiedNames != null) {
					synchronized (cacheQualifiedNames) {
						cacheQualifiedNames.put(strField, strNewFieldName);
					}
				}
				return strNewFieldName;
			}
			
			// When the FROM table has no alias, the field itself is cached and returned.
			if (StringUtils.IsEmptyString(qualifier)) {
				qualifier = strField;
			}
			if (cacheQualifiedNames != null) {
				synchronized (cacheQualifiedNames) {
					cacheQualifiedNames.put(strField, qualifier);
				}
			}
			return qualifier;
		}
		
		return strField;
	}

	private boolean IsNotFieldName(String strField) {
		// The literal holds exactly twelve separator characters (space, slash, both braces,
		// backslash, comma, semicolon, CR, LF, tab, colon, hash), so the bound of 12 covers all of
		// them; a name containing any of them is treated as an expression and left unqualified.
		for (int i = 0; i < 12; i++) {
			if (strField.indexOf(" /{}\\,;\r\n\t:#".charAt(i)) != -1) {
				return true;
			}
		}

		return false;
	}

	private boolean ParseAccessString() throws Exception {
		boolean result = true;
		
		m_parsedAccessString = new SqlParser(m_connection.getRowIdFieldName(), m_messages);
		
		String strAccessString = GetAccessString();

		// An empty access string leaves a fresh, unparsed parser in place and still reports
		// success.
		if (!TextUtils.isEmpty(strAccessString)) {
			// Only a parser result of 4 counts as success; any other value discards the parser so
			// later callers parse again instead of using a partial result.
			result = 4 == m_parsedAccessString.ParseSqlString(strAccessString);
			if (!result) {
				m_parsedAccessString = null;
			}
		}
			
		return result;
	}

	private boolean IsLinkedField(String strField) {
		try {
			// A field counts as linked only when both mapcol and mapfld are non-empty. Lookup
			// errors are reported as "not linked".
			if (StringUtils.IsEmptyString(FieldPropertyValue(strField, "mapcol"))) {
				return false;
			}
			return !StringUtils.IsEmptyString(FieldPropertyValue(strField, "mapfld"));
		} catch (Exception e) {
			return false;
		}
	}
	
	private String CheckIfEvaluated(String strPk, String strField, String value) {
		try {
			if (!StringUtils.IsEmptyString(value) && value.contains("##")) {
	
				// This marker stands for an explicit empty string. Any other value containing "##"
				// is recorded as an evaluated attribute under "pk:field" and returned unchanged.
				if (value.equals("##XONE_EMPTY_STRING##")) {
					return "";
				}
	
				String label = strPk + ":" + strField;
				m_owner.addEvaluatedAttributesList(m_strName, label);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}
	

}
