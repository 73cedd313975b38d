package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.sqlparser.QueryField;
import com.pelvera.android.sqlparser.QueryTable;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.sqlparser.SqlType;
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
import androidx.annotation.NonNull;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.XoneCssRule;
import com.pelvera.xml.XmlUtils;
import java.util.Arrays;
import java.util.Collections;
import xone.utils.NumberUtils;
import com.pelvera.db.commons.Connection;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.xml.XmlNode;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import xone.interfaces.IRuntimeTypeInfo;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.DataUtils;
import androidx.annotation.Nullable;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.InvokeType;
import xone.runtime.helpers.CollectionHelpers;
import com.pelvera.exceptions.XoneScriptFailedException;
import com.pelvera.scriphelpers.ScriptDebuggerUtils;
import xone.scripting.vbscript.VbsScript;
import java.util.Set;
import com.pelvera.android.events.EventHolder;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.interfaces.FormulaToken;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

/**
 * Script-visible collection that is also parcelable, so it can cross Android component boundaries;
 * the parcel carries only the definition node, key settings, macros, variables, property list and
 * ordered objects, not the owner, connection or caches.
 */
@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable {
	
	/**
	 * Boxed zero that GenerateKeySearch compares a converted search value against, to decide
	 * whether a numeric linked field should also match NULL.
	 */
	private Integer m_zero = Integer.valueOf(0);
	
	/**
	 * Type codes passed to ResultSet.getValue and returned by getTypeFromXml: 0 integer, 1 string,
	 * 2 double, 3 date.
	 */
	public static final int PROP_TYPE_INTEGER = 0;
	public static final int PROP_TYPE_STRING = 1;
	public static final int PROP_TYPE_DOUBLE = 2;
	public static final int PROP_TYPE_DATE = 3;
	/**
	 * Shares the value 0 with PROP_TYPE_INTEGER; it is the initial m_nPkType, so a collection
	 * without an "idfieldname" attribute reads its key column as an integer.
	 */
	public static final int PROP_TYPE_RESULTSET = 0;

	/**
	 * Parcelable factory; createFromParcel hands the parcel to the Parcel constructor, which reads
	 * the unique id that writeToParcel writes first and then the remaining fields in the same
	 * order.
	 */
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

	/**
	 * Identity taken from XoneApplication.getObjectId in the main constructor or restored from a
	 * parcel; it is written as the first value of every parcel.
	 */
	private final int UNIQUE_ID;

	/**
	 * Monitor used by CollectCollProperties and by PropertyName's check-then-collect step, so two
	 * threads never rebuild m_lstProperties at once.
	 */
	protected Object m_locker = new Object();

	/**
	 * Name of the connection from the "connection" attribute; getConnection uses it to resolve
	 * m_connection lazily when that is still null.
	 */
	private String m_strConnectionName;
	private String m_strName;
	private String m_strPrefix;
	/**
	 * The collection's definition node; Load reads the name and every collection attribute from
	 * it, and Reload replaces it and clears the caches built from it.
	 */
	private IXmlNode m_xmlNode;
	/**
	 * Recordset open during a browse; a non-null value is what getIsBrowsing reports, and MovePtr,
	 * EndBrowse and MoveTo close and null it when the browse ends.
	 */
	private ResultSet m_rs;
	private XoneApplication m_owner;
	
	/**
	 * Script event handlers keyed by event name; created on the first bind or bindVbscript call
	 * and read by getEventCallback.
	 */
	private ConcurrentHashMap <String, EventHolderList> mapEvents;

	@SuppressWarnings("unused")
	private boolean m_bDebug;

	/**
	 * Primary key field name, "ID" until Load reads "idfieldname"; a comma in it marks a composite
	 * key, which turns off key-map lookups in LookupObject.
	 */
	private String m_strPk;
	/**
	 * Column type code used when reading the key from a recordset; Load sets string or integer
	 * from the "stringkey" attribute.
	 */
	private int m_nPkType;

	/**
	 * Objects indexed by their id string; only objects whose id is non-empty and not "NULL" are
	 * entered, so it is a fast lookup over part of m_lstOrderedList, never a full list.
	 */
	private Hashtable<String, XoneDataObject> m_lstObjectList;

    /**
     * Objects in position order; Count, index access, Item, SaveAll and DeleteAll all work on this
     * list, and doSort and doSearch replace its contents.
     */
    private Vector<XoneDataObject> m_lstOrderedList;
	/**
	 * Recency list maintained only when m_nThreshold is above zero; AddItem moves an added object
	 * to the end, so element 0 is always the least recently added one.
	 */
	private Vector<XoneDataObject> m_lstObjectLru;

	/**
	 * Macro values keyed by their full "##NAME##" text; EvaluateMacro consults them before the
	 * macro's XML definition.
	 */
	private XoneObjectList m_lstMacros;
	/**
	 * Script variables of any type; unlike macros, setting one to null removes it.
	 */
	private XoneObjectList m_lstVariables;
	
	private Vector<String> m_lstKeyFields;

	/**
	 * Filter set by script through setFilter; ANDed after the link filter by ApplyFilters.
	 */
	private String m_strFilter;
	/**
	 * Filter read from the collection's "filter" attribute at Load; it always comes first in the
	 * combined condition.
	 */
	private String m_strLinkFilter;
	private String m_strSort;

	/**
	 * Raw "sql" attribute; it may contain macros that GetAccessString expands, and a value without
	 * a space is treated as a single table or view name.
	 */
	private String m_strAccessString;
	private String m_strObjectName;
	private String m_strProgId;
	private String m_strClassName;
	protected String m_strContentsName;
	private String m_strParentCollection;
	/**
	 * 2 selects the grouped property reader ReadCollPropertiesV2; any other value reads only
	 * direct prop and button children.
	 */
	protected int m_nVersionXml;

	protected String m_strColorViewField;
	protected String m_strDateFromField;
	protected String m_strDateToField;

	private boolean m_bVolatile;
	private boolean m_bLocked;
    private boolean m_bDeferredLoad;    // Deferred load of current loaded object

	/**
	 * From the "sql-parser" attribute; when false the access string is used unchanged and no
	 * filters or key conditions are embedded in it.
	 */
	private boolean m_bParseSQL;

	/**
	 * From "maxrows"; when above zero it limits how many further rows MoveNext reads and caps the
	 * total GetRowCount returns.
	 */
	private long m_nMaxRows;
	/**
	 * Browse position for special collections, which browse m_lstOrderedList instead of a
	 * recordset; -1 means past the end.
	 */
	private long m_nCurrentIndex;
	
	/**
	 * Cached parse of the expanded access string; cleared when Reload runs or when setMacro
	 * changes a macro the access string contains, then rebuilt on demand by ParseAccessString.
	 */
	private SqlParser m_parsedAccessString;

	private boolean m_bObjLoadAll;

	/**
	 * Maximum number of objects AddItem keeps before evicting the oldest; 0 (the default) disables
	 * eviction and the LRU list.
	 */
	private int m_nThreshold;

	/**
	 * Cached total of own plus inherited properties; -1 until getPropertyCount computes it.
	 */
	private int m_nPropertyCount;
	private int m_nGroupCount;
	/**
	 * Row or item count for the current browse, or -1 when it was not counted.
	 */
	private long m_nBrowseLength;
	@SuppressWarnings("unused")
	private boolean m_bisIndexed;
	/**
	 * Number of properties inherited from the parent; PropertyName sends indexes below it to the
	 * parent and subtracts it from the rest.
	 */
	private int m_nPropIdxOffset;
	private boolean m_bHasTopRow;

	/**
	 * Guard that keeps ClearCollection from re-entering itself while it is emptying the lists.
	 */
	private boolean m_bIsClearing;

	/**
	 * Name translations applied by MapField before optional quoting; cleared on Reload.
	 */
	private Hashtable<String, String> m_lstFieldMappings;

	/**
	 * Passed to each object before it is deleted; BrowseDeleteWithNoRules turns it off and
	 * BrowseDeleteAll turns it back on whatever the outcome.
	 */
	private boolean m_bFollowRules;
	/**
	 * True only after LoadAll has read every row; RemoveItem and ClearCollection set it back to
	 * false.
	 */
	private boolean m_bFull;
	
	/**
	 * Property and button nodes in display order, built by CollectCollProperties and shared by the
	 * cloning constructor.
	 */
	private XmlNodeList m_lstProperties;
	protected Hashtable<String, String> m_lstPropTypes;
	protected Hashtable<String, String> m_lstPropTitles;

	/**
	 * True when this collection or its parent has a property with an "xlat" attribute.
	 */
	private boolean m_bHasXlatProps;
    /**
     * Special collections have no query of their own: they are browsed in memory, filled by an
     * "onprepare" action or the owner object, and never delete rows when items are removed.
     */
    private boolean m_bIsSpecial;           // Special collection
    private boolean m_bSingleObject;        // Collection containing a single object
	/**
	 * When true, filters are embedded into the parsed access string and field names are qualified
	 * with table aliases instead of wrapping the query in "SELECT * FROM (...) rrss".
	 */
	private boolean m_bUseRaw;
	private boolean m_bMultipleKey;
	private boolean m_bStringPk;
	private boolean m_bXlatExist;
	/**
	 * From "check-owner"; when set, LoadAll loads nothing while the owner object's id is still
	 * "NULL".
	 */
	private boolean m_bCheckOwner;
	@SuppressWarnings("unused")
	private boolean m_bLoadLayouts;

	private IMessageHolder m_messages;
	
	/**
	 * Names of properties with a "formula" or "bit" attribute, cached at Load; QualifyField
	 * returns these names untouched.
	 */
	private List<String> m_lstFormulaProps;
	private List<String> m_lstBitProps;

	protected XoneViewLayoutV2 m_layout;

	private boolean m_bUseObjectsInRestore;

	/**
	 * Set once the property list has been read; the list getters wait on it when there is no
	 * m_propsCollected event.
	 */
	protected boolean m_bPropsCollected = false;

	/**
	 * Optional event signalled when the property list is complete; when present the list getters
	 * block on it instead of polling.
	 */
	protected ManualResetEvent m_propsCollected;

	private String m_strUpdateObject;

	/**
	 * Macro that LookupObject sets to the searched value while preparing its query;
	 * EvaluateAllMacros leaves it unexpanded outside SQL text, and GenerateKeySearch then skips
	 * appending filters.
	 */
	private String m_strLookupMacroName;

	/**
	 * Snapshot of m_lstOrderedList taken before the first doSort or doSearch, so an empty search
	 * can restore the full list; dropped whenever items are added, removed or cleared.
	 */
	private Vector<XoneDataObject> m_lstCopyList;

	// Fórmulas
	protected Hashtable<String, IFormulaParser> m_formulas;

	/**
	 * Counts rows read by MoveNext since MoveFirst, to compare against m_nMaxRows.
	 */
	private long m_nCurrentRow;
	
	/**
	 * 1-based position of the current browse row; stored on each object as MAP_SYS_ORDER minus
	 * one.
	 */
	private long m_nBrowseOrder;
	private XoneDataObject m_pTopRowItem;
    /**
     * Object for the current browse row; null before the first row and after the last.
     */
    private XoneDataObject m_pCurrentItem;
	/**
	 * Object that owns this collection as contents; it supplies the value for "##ID##" and gets a
	 * final PrepareSqlString pass over built queries.
	 */
	private XoneDataObject m_pOwnerObject;
	
	private XoneConnectionData m_connection;
	
	/**
	 * Cached JSON array text of non-button property names built by getJSONProperties.
	 */
	private String mCacheJSONProperties = null;

	/**
	 * Parent collection resolved once from m_strParentCollection and reused.
	 */
	private XoneDataCollection m_parent;
	
	/**
	 * Platform child nodes already looked up by CollPropertyValue, keyed by platform name; null
	 * results are cached too, so a missing node is not searched again.
	 */
	private HashMap<String, IXmlNode> m_cachePlatformNodes;
	
	/**
	 * Restores from a parcel; the owner, messages and connection stay null until setOwnerApp and
	 * getConnection supply them, and setOwnerApp also rebuilds the key map.
	 */
	public XoneDataCollection(Parcel in) {
		super();
		UNIQUE_ID = in.readInt();
		readFromParcel(in);
	}

	/**
	 * Only sets defaults and empty containers; nothing is read from the XML node until Load is
	 * called.
	 */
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
	
	/**
	 * Builds a sibling collection on the same definition, reusing the source's layout, property
	 * list, types and titles; the three list getters can block until the source has finished
	 * collecting its properties.
	 */
	public XoneDataCollection(XoneDataCollection collection, String strAlias, int xmlVersion) throws Exception {
		this(collection.getOwnerApp(), collection.getData(), xmlVersion);
		
		// No event and the collected flag already true, so this collection's own list getters
		// return at once with the shared lists.
		m_propsCollected = null;
		m_layout = collection.getViewLayout();
		m_lstProperties = collection.getPropertyList();
		m_lstPropTypes = collection.getTypeList();
		m_lstPropTitles = collection.getTitleList();
		m_bPropsCollected = true;
		m_parent = collection.getParentCollection();
		m_strContentsName = strAlias;
		
		// HasFormulas waits for the source's layout, so the formula table is complete before it is
		// copied; only FormulaParser instances are carried over.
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


	/**
	 * Looks first through loaded objects, comparing the field's value on each with
	 * ObjUtils.EqualObj and returning the first match; only when none matches and canRequery is
	 * true does it build a key condition and query the database for a single object.
	 */
	public XoneDataObject GetObject(String strPk, Object pValue, boolean checkInList, boolean canRequery)
			throws Exception {
	
		Enumeration<XoneDataObject> elements = m_lstOrderedList.elements();
		while (elements.hasMoreElements()) {
			XoneDataObject pObj = elements.nextElement();
			Object fieldValue = pObj.get(strPk);
			if (ObjUtils.EqualObj(fieldValue, pValue)) {
				return pObj;
			}
		}
	
		// "MAP_$KEY" and special collections have no query to search, so a miss in memory returns
		// null for them.
		if (canRequery && !(strPk.equals("MAP_$KEY") || m_bIsSpecial)) {
			String strKey = GenerateKeySearch(strPk, pValue);
			String sqlSentence = GenerateSearchSql(strKey);
			
			// IsSqlPrefiltered tells the connection whether the access string already has WHERE or
			// HAVING conditions.
			XoneDataObject searchResult = LookupObject(sqlSentence,
					strKey, IsSqlPrefiltered());
			if (searchResult != null) {
				searchResult.OnNormalSearh();
			}
			return searchResult;
		}
		
		return null;
	}

	/**
	 * Only IXoneObject arguments are looked up through the connection; any other runtime object
	 * yields null.
	 */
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
		return AddItem((XoneDataObject)nObj, -1);
	}
	
	/**
	 * Keeps the three lists in step: the id enters the key map, the LRU list evicts when full, and
	 * the object is placed in the ordered list. With a threshold of 3 and 3 objects loaded, adding
	 * a fourth first removes LRU element 0 from the key map, ordered list and LRU list. functionId
	 * is the target position: below the list size it inserts there, otherwise it appends; a
	 * negative value appends only if the object is not already present.
	 */
	public boolean AddItem(XoneDataObject nObj, int functionId)
			throws Exception {
		
		// The sort or search snapshot would no longer match the list, so it is discarded.
		if (m_lstCopyList != null) {
			m_lstCopyList.removeAllElements();
			m_lstCopyList = null;
		}
		
		String strKey;

		strKey = nObj.GetObjectIdString();
		
		// "NULL" is the id of an object without a key value, which must not be entered in the key
		// map.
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
				// An existing entry is replaced only when it points to a different object.
				if (currentObj == null || !currentObj.equals(nObj))
					addKey = true;
			}
			if (addKey) {
				m_lstObjectList.put(strKey, nObj);
			}
		}

		if (m_nThreshold > 0) // Adjust LRU Vector
		{
			// Removing first makes the re-add below move the object to the newest end of the LRU
			// list.
			if (m_lstObjectLru.contains(nObj)) 
				m_lstObjectLru.removeElement(nObj);
	
			// If fifo queue is full, we need to remove oldest item.
			if (m_lstOrderedList.size() >= m_nThreshold) {
				// The eviction check uses the ordered list's size but evicts by age from the LRU
				// list.
				XoneDataObject pOldest = m_lstObjectLru.elementAt(0);
	
				strKey = pOldest.GetObjectIdString();
				
				if (!StringUtils.IsEmptyString(strKey)) // We have to remove pOldest from lst objects
				{
					if (m_lstObjectList.containsKey(strKey)) 
						m_lstObjectList.remove(strKey);
				}
	
				m_lstOrderedList.removeElement(pOldest);
				m_lstObjectLru.removeElement(pOldest);
			}
		}

		// Take care of position
		if (functionId >= 0) {
			// Positions past the end append instead of failing, so AddItem(obj, 99) on a 3-item
			// list puts the object at index 3.
			if (m_lstOrderedList.size() > functionId) {
				m_lstOrderedList.insertElementAt(nObj, functionId);
			} else {
				m_lstOrderedList.addElement(nObj);
			}
		} else {
			// Without a position an object already in the list keeps its place, so re-adding is
			// harmless.
			if (!m_lstOrderedList.contains(nObj)) {
				m_lstOrderedList.addElement(nObj);
			}
		}

		if (m_nThreshold > 0) {
			m_lstObjectLru.addElement(nObj);
		}
		
		// Special collections browse the in-memory list, so their browse length follows its size.
		if (m_bIsSpecial) {
			m_nBrowseLength = m_lstOrderedList.size();
		}

		return true;
	}
	
	@Override
	public XoneDataObject CreateObject() throws XoneGenericException, InterruptedException {		
		return CreateObject(true);
	}
	
	/**
	 * Resolves the class name once from the progid and caches it, otherwise re-checks the cached
	 * name with the owner, then maps it case-insensitively to XoneUser, XoneCompany, XoneCurrency
	 * or XoneDataObject for any other or empty name. OnCreate receives bNew, which is false when
	 * the object is about to be loaded from a row.
	 */
	public XoneDataObject CreateObject(boolean bNew)
			throws XoneGenericException, InterruptedException {
		XoneDataObject oObject;
		String strClass;

		if (StringUtils.IsEmptyString(m_strClassName)) {
			strClass = m_owner.GetClassName(m_strProgId);

			m_strClassName = strClass;
		} else	{
			strClass = m_owner.CheckClassName(m_strClassName);
		}
		
		// Waiting for the layout means objects are never created before the view layout they
		// depend on has been built.
		if (m_layout != null)	{
			// fuerza a cargar el layout del objeto
			m_layout.waitUntilReady();
		}

		if (StringUtils.IsEmptyString(strClass)) {
			oObject = new XoneDataObject(this);
		} else if (strClass.equalsIgnoreCase("xonedataobject")) {
			oObject = new XoneDataObject(this);
		} else if (strClass.equalsIgnoreCase("xoneuser")) {
			oObject = new XoneUser(this);
		} else if (strClass.equalsIgnoreCase("xonecompany")) {
			oObject = new XoneCompany(this);
		} else if (strClass.equalsIgnoreCase("xonecurrency")) {
			oObject = new XoneCurrency(this);
		} else {
			oObject = new XoneDataObject(this);
		}

		oObject.OnCreate(bNew);
		return oObject;
	}

	private boolean IsUnionQuery() throws Exception {
		return IsUnionQuery(null);
	}
	
	/**
	 * With no parser given it parses the access string on first use and throws -10990 if that
	 * fails; a given parser is asked directly.
	 */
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
	 * True when the parsed access string, or any branch of a union, has a WHERE or HAVING part;
	 * callers pass this on to the connection's PrepareSqlString. Returns false without parsing
	 * when SQL parsing is off.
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
				SqlParser parser = m_parsedAccessString.getUnionQueries().elementAt(iCount);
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

	/**
	 * Expands macros in the access string only when it contains "##", leaving the stored access
	 * string itself unchanged.
	 */
	private String GetAccessString() throws Exception {
		
		//ojo, no cogemos el access string con raw!
		String strText = m_strAccessString;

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
		
		// Only raw-SQL collections embed filters into their own query, so only they need qualified
		// names.
		if (!m_bUseRaw) {
			return strField;
		}
		
		if (StringUtils.IsEmptyString(strField)) {
			return strField;
		}
		
		// Text containing a separator is an expression, not a single field, and is returned
		// untouched.
		if (IsNotFieldName(strField))	{
			return strField;
		}

		// The cache is shared through the owner, so every read and write on it is done under its
		// own lock.
		Hashtable <String, String> cacheQualifiedNames = m_owner.GetQualifyCache(m_strName);
		if(cacheQualifiedNames != null) {
			synchronized (cacheQualifiedNames) {
				if (cacheQualifiedNames.containsKey(strField)) {
					return cacheQualifiedNames.get(strField);
				}
			}
		}

		if (m_lstBitProps.contains(strField)) {
			return strField;
		}
		
		if (m_lstFormulaProps.contains(strField)) {
			return strField;
		}
		
		// An explicit "qualifier" attribute overrides everything derived from the query.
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
			// Without a cached parse and with parsing disabled there is no query to look names up
			// in.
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
			// Undeclared fields pass through unqualified, except the connection's row id field and
			// OBJTIMESTAMP; an undeclared MAP_ field throws, since mapped fields can only be
			// resolved from a select-list alias.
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

		// Mapped fields are found by their select alias and replaced by the full expression behind
		// it, e.g. alias MAP_CLIENT for "c.NAME" gives "c.NAME".
		if (strField.startsWith("MAP_")) {
			for (int iCount = 0; iCount < parser.getQueryFields().size(); iCount++) {
				QueryField qf = parser.getQueryFields().elementAt(iCount);
	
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
			// A column matches when its expression ends in ".FIELD"; a column renamed to a
			// different alias is skipped, because that expression belongs to another name.
			String near = "." + strField;

			for (int iCount = 0; iCount < parser.getQueryFields().size(); iCount++) {
				QueryField qf = parser.getQueryFields().elementAt(iCount);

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

		// With "c.*" in the select list any field is assumed to come from c, giving "c.FIELD".
		for (int iCount = 0; iCount < parser.getQueryFields().size(); iCount++) {
			QueryField qf = parser.getQueryFields().elementAt(iCount);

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

		// Last resort is the FROM table's alias; without an alias the field itself is returned and
		// cached.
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

	/**
	 * Checks the 12 characters space, slash, both braces, backslash, comma, semicolon, CR, LF,
	 * tab, colon and '#'.
	 */
	private boolean IsNotFieldName(String strField) {
		for (int i = 0; i < 12; i++) {
			if (strField.indexOf(" /{}\\,;\r\n\t:#".charAt(i)) != -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Always replaces the cached parser; only the parser's result code 4 counts as success, and on
	 * failure the cache is left null. An empty access string counts as success and keeps an empty
	 * parser.
	 */
	private boolean ParseAccessString() throws Exception {
		boolean result = true;
		
		m_parsedAccessString = new SqlParser(m_connection.getRowIdFieldName(), m_messages);
		
		String strAccessString = GetAccessString();

		if (!TextUtils.isEmpty(strAccessString)) {
			result = 4 == m_parsedAccessString.ParseSqlString(strAccessString);
			if (!result) {
				m_parsedAccessString = null;
			}
		}
			
		return result;
	}

	/**
	 * A linked field declares both "mapcol" and "mapfld"; any lookup error is treated as not
	 * linked.
	 */
	private boolean IsLinkedField(String strField) {
		try {
			if (StringUtils.IsEmptyString(FieldPropertyValue(strField, "mapcol"))) {
				return false;
			}
			return !StringUtils.IsEmptyString(FieldPropertyValue(strField, "mapfld"));
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Values with "##" are recorded with the owner as evaluated attributes under
	 * "field:attribute", so their value is computed rather than used literally;
	 * "##XONE_EMPTY_STRING##" stands for an explicit empty value. The cache keeps the raw value,
	 * so later cache hits return it without this step.
	 */
	private String CheckIfEvaluated(String strPk, String strField, String value) {
		try {
			if (!StringUtils.IsEmptyString(value) && value.contains("##")) {
	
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

    @NonNull
    @Override
    public String FieldPropertyValue(String strFieldName, String strPropertyName) throws Exception {
        // Property lookups need a name; an empty one is a caller error, reported with the
        // collection name.
        if (TextUtils.isEmpty(strFieldName)){
            throw new IllegalArgumentException("Empty field name passed to XoneDataCollection.FieldPropertyValue(). Collection name: " + getName());
        }

        IXmlNode noAttr = null;
        String strRet = "";

        if (m_xmlNode == null)
            return strRet;

        // The owner's per-property cache answers repeated lookups without walking the XML again.
        Hashtable<String, String>propsCache = m_owner.GetCollPropValueCache(m_strName, "prop", strFieldName);

        if(propsCache != null) {
            synchronized (propsCache) {
                if(propsCache.containsKey(strPropertyName)) {
                    strRet = propsCache.get(strPropertyName);
                    return strRet;
                }
            }
        }

        // Buttons are looked up under the same names as properties.
        noAttr = m_xmlNode.SelectSingleNode("prop", "name", strFieldName);
        if (noAttr == null) {
            noAttr = m_xmlNode.SelectSingleNode("button", "name", strFieldName);
        }

        if (noAttr != null) {
            // A matching platform child node overrides the attribute on the property itself.
            final String platform = getOwnerApp().getPlatform();

            if (!StringUtils.IsEmptyString(platform)) {
                IXmlNode platformnode = noAttr.SelectSingleNode("platform", "name", platform);
                if (platformnode != null) {
                    strRet = XmlUtils.GetNodeAttr(platformnode, strPropertyName);
                    if (!StringUtils.IsEmptyString(strRet)) {

                        if (propsCache != null) {
                            synchronized (propsCache) {
                                propsCache.put(strPropertyName, strRet);
                            }
                        }

                        return CheckIfEvaluated(strFieldName, strPropertyName, strRet);
                    }
                }
            }

            strRet = XmlUtils.GetNodeAttr(noAttr, strPropertyName);

            if(!StringUtils.IsEmptyString(strRet)) {
                if (propsCache != null) {
                    synchronized (propsCache) {
                        propsCache.put(strPropertyName, strRet);
                    }
                }
                return CheckIfEvaluated(strFieldName, strPropertyName, strRet);
            }

            // Buttons without an explicit type report "B", which getJSONProperties and
            // PropertyTitle rely on to tell buttons apart.
            if (strPropertyName.equals("type") &&
                    noAttr.getName().equals("button")){
                if (propsCache != null) {
                    synchronized (propsCache) {
                        propsCache.put(strPropertyName, "B");
                    }
                }
                return "B";
            }

            // Check for stylesheets
            if (m_owner.hasStylesheets()) {
                XoneCssRule cssRule = null;
                String strType = noAttr.getAttrValue("type");

                String strClassValue = noAttr.getAttrValue("class");
                if (StringUtils.IsEmptyString(strClassValue)){
                    strClassValue = m_xmlNode.getAttrValue("class");
                }

                if (!StringUtils.IsEmptyString(strClassValue)) {
                    // Each class is tried as "prop.class:type", then "prop.class", then ".class";
                    // with class "a b" the list is reversed, so rules for b are tried before rules
                    // for a.
                    List<String> asList = Arrays.asList(strClassValue.split(" "));
                    Collections.reverse(asList);// Ordenamos a la inversa

                    for (String strClass : asList) {
                        strClass = strClass.trim();
                        if (TextUtils.isEmpty(strClass))
                            continue;

                        cssRule = m_owner.FindStylesheetByClassName("prop." + strClass + ":" + strType, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }

                        cssRule = m_owner.FindStylesheetByClassName("prop." + strClass, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }

                        cssRule = m_owner.FindStylesheetByClassName("." + strClass, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }
                    }
                }
                else{
                    // Without a class only the generic "prop:type" and "prop" rules apply.
                    cssRule = m_owner.FindStylesheetByClassName("prop:" + strType, strPropertyName);
                    if (cssRule == null)
                        cssRule = m_owner.FindStylesheetByClassName("prop", strPropertyName);
                }

                if (cssRule != null) {
                    strRet = cssRule.getRuleValue(strPropertyName);
                    if (!StringUtils.IsEmptyString(strRet)) {
                        if (propsCache != null) {
                            synchronized (propsCache) {
                                propsCache.put(strPropertyName, strRet);
                            }
                        }
                        return CheckIfEvaluated(strFieldName, strPropertyName, strRet);
                    }
                }

            }

            // Caching the empty result stops later calls from searching nodes and stylesheets
            // again for an attribute that is not set.
            if (propsCache != null) {
                synchronized (propsCache) {
                    propsCache.put(strPropertyName, "");
                }
            }

            return "";
        }

        // A field not declared here is resolved in the inherited collection, which throws -17171
        // if that collection cannot be loaded.
        if (!StringUtils.IsEmptyString(m_strParentCollection)) {
            if (getParentCollection() == null) {
                String errMsg = m_messages.GetMessage("SYS_MSG_COLL_XPROPVALUEFAIL",
                        "{0} failed for collection '{1}'. Cannot get parent collection '{2}'");

                errMsg = errMsg.replace("{0}", "CXoneDataCollection::FieldPropertyValue")
                            .replace("{1}", m_strName)
                            .replace("{2}", m_strParentCollection);

                throw new XoneGenericException(-17171, errMsg);
            }
            else {
                return getParentCollection().FieldPropertyValue(strFieldName, strPropertyName);
            }
        }

        if (propsCache != null) {
            propsCache.put(strPropertyName, strRet);
        }

        return strRet;
    }

    /**
     * Looks up an attribute on a node under noRoot, with the same platform, stylesheet and parent
     * fallback as FieldPropertyValue. The cache key is the element path from below the "coll"
     * ancestor down to the tag, e.g. a frame inside a group gives "group/frame/prop", so noRoot
     * must lie inside a "coll" node. An empty tag name selects the first node of that element.
     */
    public String NodePropertyValue(IXmlNode noRoot, String strXsltTag, String strTagName, String strPropertyName) throws Exception {
        IXmlNode noAttr = null;
        String strRet = "";

        if (m_xmlNode == null)
            return strRet;

        StringBuilder sbAux = new StringBuilder(strXsltTag);

        IXmlNode node = noRoot;

        // Builds the path by prepending each ancestor's name until the collection node is reached.
        while (!node.getName().equals("coll")) {
            sbAux.insert(0, "/");
            sbAux.insert(0, node.getName());
            node = node.getParentNode();
        }

        Hashtable<String, String> propsCache = m_owner.GetCollPropValueCache(m_strName, sbAux.toString(), strTagName);

        if(propsCache != null) {
            synchronized (propsCache) {
                if(propsCache.containsKey(strPropertyName)) {
                    strRet = propsCache.get(strPropertyName);
                    return strRet;
                }
            }
        }

        //Obtenemos el nodo apropiado para una propiedad dada
        if (StringUtils.IsEmptyString(strTagName))
            noAttr = noRoot.SelectSingleNode(strXsltTag);
        else
            noAttr = noRoot.SelectSingleNode(strXsltTag, "name", strTagName);

        if (noAttr != null) {

            final String platform = getOwnerApp().getPlatform();

            if (!StringUtils.IsEmptyString(platform)) {
                IXmlNode platformnode = noAttr.SelectSingleNode("platform", "name", platform);
                if (platformnode != null) {
                    strRet = platformnode.getAttrValue(strPropertyName);
                    if (!StringUtils.IsEmptyString(strRet)) {
                        if (propsCache != null) {
                            synchronized (propsCache) {
                                propsCache.put(strPropertyName, strRet);
                            }
                        }
                        return CheckIfEvaluated(strTagName, strPropertyName, strRet);
                    }
                }
            }

            strRet = noAttr.getAttrValue(strPropertyName);
            if (!StringUtils.IsEmptyString(strRet)){
                if (propsCache != null) {
                    synchronized (propsCache) {
                        propsCache.put(strPropertyName, strRet);
                    }
                }
                return CheckIfEvaluated(strTagName, strPropertyName, strRet);
            }

            // Check for stylesheets
            if (m_owner.hasStylesheets()) {
                XoneCssRule cssRule = null;

                String strClassValue = noAttr.getAttrValue("class");
                if (StringUtils.IsEmptyString(strClassValue)) {
                    strClassValue = m_xmlNode.getAttrValue("class");
                }

                if (!StringUtils.IsEmptyString(strClassValue)) {
                    List<String> asList = Arrays.asList(strClassValue.split(" "));
                    Collections.reverse(asList);// Ordenamos a la inversa

                    for (String strClass : asList) {
                        strClass = strClass.trim();
                        if (TextUtils.isEmpty(strClass))
                            continue;

                        // Each class is tried as "tag.class" then ".class"; without a class the
                        // bare tag rule applies.
                        cssRule = m_owner.FindStylesheetByClassName(strXsltTag + "." + strClass, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }

                        cssRule = m_owner.FindStylesheetByClassName("." + strClass, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }
                    }
                }
                else{
                    cssRule = m_owner.FindStylesheetByClassName(strXsltTag, strPropertyName);
                }

                if (cssRule != null) {
                    strRet = cssRule.getRuleValue(strPropertyName);
                    if (!StringUtils.IsEmptyString(strRet)) {
                        if (propsCache != null) {
                            synchronized (propsCache) {
                                propsCache.put(strPropertyName, strRet);
                            }
                        }
                        return CheckIfEvaluated(strTagName, strPropertyName, strRet);
                    }
                }

            }

            if (propsCache != null) {
                synchronized (propsCache) {
                    propsCache.put(strPropertyName, "");
                }
            }

            return "";

        }

        if (!StringUtils.IsEmptyString(m_strParentCollection)) {

            if (getParentCollection() == null) {
                throw new XoneGenericException(-17171,
                        "CXoneDataCollection::NodePropertyValue ha fallado en la colección '" + m_strName +
                                "'. La colección padre ('" + m_strParentCollection + "') no se puede obtener.");
            } else {
                return getParentCollection().NodePropertyValue(noRoot, strXsltTag, strTagName, strPropertyName);
            }
        }

        if (propsCache != null) {
            synchronized (propsCache) {
                propsCache.put(strPropertyName, strRet);
            }
        }

        return strRet;

    }

    /**
     * Same resolution as the four-argument version but always from the collection node; returns an
     * empty string, never null, when nothing is found and the result is cached.
     */
    @Override
    public String NodePropertyValue(String strXsltTag, String strTagName, String strPropertyName) throws Exception {
        IXmlNode noAttr = null;
        String strRet = null;

        if (m_xmlNode == null)
            return "";

        Hashtable<String, String> propsCache = m_owner.GetCollPropValueCache(m_strName, strXsltTag, strTagName);

        if(propsCache != null) {
            synchronized (propsCache) {
                if(propsCache.containsKey(strPropertyName)) {
                    strRet = propsCache.get(strPropertyName);
                    return strRet;
                }
            }
        }

        noAttr = m_xmlNode.SelectSingleNode(strXsltTag, "name", strTagName);
        if (noAttr != null) {

            final String platform = getOwnerApp().getPlatform();

            if (!StringUtils.IsEmptyString(platform)) {
                IXmlNode platformnode = noAttr.SelectSingleNode("platform", "name", platform);
                if (platformnode != null) {
                    strRet = XmlUtils.GetNodeAttr(platformnode, strPropertyName);
                    if (!StringUtils.IsEmptyString(strRet)) {
                        if (propsCache != null) {
                            synchronized (propsCache) {
                                propsCache.put(strPropertyName, strRet);
                            }
                        }
                        return CheckIfEvaluated(strTagName, strPropertyName, strRet);
                    }
                }
            }

            strRet = noAttr.getAttrValue(strPropertyName);
            if (!StringUtils.IsEmptyString(strRet)){
                if (propsCache != null) {
                    synchronized (propsCache) {
                        propsCache.put(strPropertyName, strRet);
                    }
                }
                return CheckIfEvaluated(strTagName, strPropertyName, strRet);
            }

            // Check for stylesheets
            if (m_owner.hasStylesheets()) {
                XoneCssRule cssRule = null;
                String strClassValue = noAttr.getAttrValue("class");
                if (StringUtils.IsEmptyString(strClassValue)){
                    strClassValue = m_xmlNode.getAttrValue("class");
                }

                if (!StringUtils.IsEmptyString(strClassValue)) {
                    List<String> asList = Arrays.asList(strClassValue.split(" "));
                    Collections.reverse(asList);// Ordenamos a la inversa

                    for (String strClass : asList) {
                        strClass = strClass.trim();
                        if (TextUtils.isEmpty(strClass))
                            continue;

                        cssRule = m_owner.FindStylesheetByClassName(strXsltTag + "." + strClass, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }

                        cssRule = m_owner.FindStylesheetByClassName("." + strClass, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }
                    }
                }
                else{
                    cssRule = m_owner.FindStylesheetByClassName(strXsltTag, strPropertyName);
                }

                if (cssRule != null) {
                    strRet = cssRule.getRuleValue(strPropertyName);
                    if (!StringUtils.IsEmptyString(strRet)) {
                        if (propsCache != null) {
                            synchronized (propsCache) {
                                propsCache.put(strPropertyName, strRet);
                            }
                        }
                        return CheckIfEvaluated(strTagName, strPropertyName, strRet);
                    }
                }
            }

            if (propsCache != null) {
                synchronized (propsCache) {
                    propsCache.put(strPropertyName, "");
                }
            }

            return "";

        }

        if (!StringUtils.IsEmptyString(m_strParentCollection)) {

            if (getParentCollection() == null) {
                String errMsg = m_messages.GetMessage("SYS_MSG_COLL_XPROPVALUEFAIL",
                        "{0} failed for collection '{1}'. Cannot get parent collection '{2}'.");

                errMsg = errMsg.replace("{0}", "CXoneDataCollection::NodePropertyValue")
                        .replace("{1}", m_strName)
                        .replace("{2}", m_strParentCollection);
                throw new XoneGenericException(-17171, errMsg);
            } else {
                return getParentCollection().NodePropertyValue(strXsltTag, strTagName, strPropertyName);
            }
        }

        if (propsCache != null) {
            synchronized (propsCache) {
                propsCache.put(strPropertyName, "");
            }
        }

        return "";

    }

    /**
     * Resolves a group attribute by group id, with platform and stylesheet fallback; unlike the
     * property lookups, the parent collection is also consulted when the group node exists but
     * lacks the attribute, and values are not registered as evaluated.
     */
    @Override
    public String GroupPropertyValue(String strGroupId, String strPropertyName) throws Exception {
        IXmlNode noAttr = null;

        if (m_xmlNode == null)
            return "";

        String strRet = null;

        Hashtable<String, String> propsCache = m_owner.GetCollPropValueCache(m_strName, "group", strGroupId);

        if(propsCache != null) {
            synchronized (propsCache) {
                if(propsCache.containsKey(strPropertyName)) {
                    strRet = propsCache.get(strPropertyName);
                    return strRet;
                }
            }
        }

        noAttr = m_xmlNode.SelectSingleNode("group", "id", strGroupId);

        if (noAttr != null) {

            final String platform = getOwnerApp().getPlatform();

            if (!StringUtils.IsEmptyString(platform)) {
                IXmlNode platformnode = noAttr.SelectSingleNode("platform", "name", platform);
                if (platformnode != null) {
                    strRet = XmlUtils.GetNodeAttr(platformnode, strPropertyName);
                    if (!StringUtils.IsEmptyString(strRet)) {
                        if (propsCache != null) {
                            synchronized (propsCache) {
                                propsCache.put(strPropertyName, strRet);
                            }
                        }
                        return strRet;
                    }
                }
            }

            strRet = XmlUtils.GetNodeAttr(noAttr, strPropertyName);

            // A group redefined here may still inherit the attributes it does not set.
            if (StringUtils.IsEmptyString(strRet)&& !StringUtils.IsEmptyString(m_strParentCollection)) {
                if (getParentCollection() != null) {
                    strRet = getParentCollection().GroupPropertyValue(strGroupId, strPropertyName);
                }
            }

            if (!StringUtils.IsEmptyString(strRet)) {
                if (propsCache != null) {
                    synchronized (propsCache) {
                        propsCache.put(strPropertyName, strRet);
                    }
                }
                return strRet;
            }

            //Check for stylesheets
            if (m_owner.hasStylesheets()) {
                XoneCssRule cssRule = null;
                String strClassValue = noAttr.getAttrValue("class");

                if (StringUtils.IsEmptyString(strClassValue)){
                    strClassValue = m_xmlNode.getAttrValue("class");
                }

                if (!StringUtils.IsEmptyString(strClassValue)) {
                    List<String> asList = Arrays.asList(strClassValue.split(" "));
                    Collections.reverse(asList);// Ordenamos a la inversa

                    for (String strClass: asList){
                        strClass = strClass.trim();
                        if (TextUtils.isEmpty(strClass))
                            continue;

                        cssRule = m_owner.FindStylesheetByClassName("group." + strClass, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }

                        cssRule = m_owner.FindStylesheetByClassName("." + strClass, strPropertyName);
                        if (cssRule != null) {
                            break;
                        }
                    }
                }
                else{
                    cssRule = m_owner.FindStylesheetByClassName("group", strPropertyName);
                }

                if (cssRule != null) {
                    strRet = cssRule.getRuleValue(strPropertyName);
                    if (!StringUtils.IsEmptyString(strRet)) {
                        if (propsCache != null) {
                            synchronized (propsCache) {
                                propsCache.put(strPropertyName, strRet);
                            }
                        }
                        return strRet;
                    }
                }
            }

            if (propsCache != null) {
                synchronized (propsCache) {
                    propsCache.put(strPropertyName, "");
                }
            }

            return "";

        }

        if (!StringUtils.IsEmptyString(m_strParentCollection)) {

            if (getParentCollection() == null) {
                String strAux = m_messages.GetMessage("SYS_MSG_COLL_XPROPVALUEFAIL",
                        "{0} failed for collection '{1}'. Cannot get parent collection '{2}'");

                strAux = strAux.replace("{0}", "CXoneDataCollection::GroupPropertyValue")
                        .replace("{1}", m_strName)
                        .replace("{2}", m_strParentCollection);

                throw new XoneGenericException(-17171,
                        strAux);
            } else {
                return getParentCollection().GroupPropertyValue(strGroupId, strPropertyName);
            }
        }

        if (propsCache != null) {
            synchronized (propsCache) {
                propsCache.put(strPropertyName, "");
            }
        }

        return "";

    }

    /**
     * Selects by path in this node and then in the inherited collection; errors loading the parent
     * are printed and yield null.
     */
    @Override
    public IXmlNode GetNode(String strPath) {
        IXmlNode node = m_xmlNode.SelectSingleNode(strPath);
        if (node == null) {
            if (!StringUtils.IsEmptyString(m_strParentCollection)) {
                try {
                    XoneDataCollection pColl = getParentCollection();
                    if (pColl != null)
                        node = pColl.GetNode(strPath);
                } catch (Exception eEx) {
                    eEx.printStackTrace();
                }
            }
        }

        return node;
    }

    /**
     * Runs a search query and returns the object for its first row, reusing an already loaded
     * object with the same key and creating, loading and adding a new one otherwise; no row
     * returns null. The lookup macro holds the searched value only while the query is prepared.
     */
    private XoneDataObject LookupObject(String strExpression, String value, boolean bEscapeChars)
            throws Exception {
        ResultSet rs = null;
        XoneDataObject xObject = null;

        try {
            if (!StringUtils.IsEmptyString(m_strLookupMacroName)) {
                setMacro(m_strLookupMacroName, value);
            }

            // bEscapeChars receives the caller's prefiltered flag and is passed to the
            // connection's preparation.
            String strQuery = m_connection.PrepareSqlString(strExpression, false, bEscapeChars);
            strQuery = EvaluateAllMacros(strQuery);

            if (!StringUtils.IsEmptyString(m_strLookupMacroName)) {
                setMacro(m_strLookupMacroName, null);
            }

            if (m_bDebug) {
                String strDebug = "\r\n" + strQuery + "\r\n";
                m_owner.WriteConsoleString(strDebug);
            }

            if (getIsDebugging() || getOwnerApp().isDebugMode()){
                Utils.DebugLog("XoneDatabase.log", "LookupObject: " + strQuery);
            }

            rs = getConnection().CreateRecordset(strQuery);

            if (rs == null) {
                String errMsg = m_messages.GetMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_02",
                        "{0} failed. Error executing data access query.");

                errMsg = errMsg.replace("{0}", "CXoneDataCollection::LookupObject");

                throw new XoneGenericException(-5634, errMsg);
            }

            if (!rs.next()) {
                rs.close();
                return null;
            }

            String strKey = null;

            // Composite primary keys are not looked up in the object list
            if (m_strPk.indexOf(",")==-1) {
                // Numeric keys are converted to int before developing, so the text matches the id
                // strings used as keys in m_lstObjectList.
                Object objValue = rs.getValue(m_strPk, m_nPkType);
                strKey = DevelopObjectValue(m_bStringPk?objValue:NumberUtils.SafeToInt(objValue));
            }

            boolean bLoaded = false,
                    bCreated = false;

            if (!StringUtils.IsEmptyString(strKey)) {
                if (m_lstObjectList.containsKey(strKey)) {
                    xObject = m_lstObjectList.get(strKey);
                }
            }

            if (xObject == null) {
                xObject = CreateObject(false);

                if (xObject == null) {
                    rs.close();

                    String errMsg = m_messages.GetMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_03",
                            "{0} failed. CreateObject returned NULL.");
                    errMsg = errMsg.replace("{0}", "CXoneDataCollection::LookupObject");
                    throw new XoneGenericException(-5635, errMsg);
                }

                bCreated = true;
            }

            // A cached object keeps its state unless the collection is volatile, in which case it
            // is refreshed from the row.
            if (bCreated || m_bVolatile) {
                bLoaded = xObject.Load(rs);
            } else {
                bLoaded = true;
            }

            // The recordset is closed before AddItem, and on every failure path in the catch
            // block.
            rs.close();
            if (!bLoaded) {
                return null;
            }

            if (bCreated) {
                if (!AddItem(xObject)) {
                    return null;
                }
            }
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                }
            }
            throw e;
        }

        return xObject;

    }

    /**
     * Same reuse-or-create flow as the SQL lookup, but the recordset comes from the connection
     * using the given object as a call parameter; key read errors leave the key empty so a new
     * object is created.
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

            if (!pRecordset.next()) {
                pRecordset.close();
                oObject = null;
            } else {
                if (m_strPk.indexOf(",") == -1) {
                    strObjectKEY = "";

                    try {
                        varRSPK = pRecordset.getValue(m_strPk, m_nPkType);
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
                if (bCreate != true) {
                    if (m_bVolatile) {
                        bReturn = oObject.Load(pRecordset);
                    }
                } else {
                    bReturn = oObject.Load(pRecordset);
                }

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

    /**
     * Replaces every "##NAME##" span with its value. Example: "A=##X## AND B=##Y##" with X set to
     * 1 and Y unknown gives "A=1 AND B=##Y##"; the scan does not advance after a replacement, so
     * macros inside a value are expanded too, and skips past an unchanged macro. Any "##" left
     * over goes through the owner application's PrepareSqlString.
     */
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
                nLen1 = strInput.indexOf("##", nLen1);
                if (nLen1 == -1) {
                    break;
                }
                nLen2 = strInput.indexOf("##", nLen1 + 2);
                if (nLen2 == -1) {
                    break;
                }

                strMacro = strInput.substring(nLen1, nLen2 + 2);

                bDoEvaluate = true;
                // Outside SQL text the lookup macro stays literal, so LookupObject can fill it
                // later.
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
                    strInput = StringUtils.Replace(strInput, strMacro, strMacroValue);
                } else {
                    nLen1 = nLen2 + 2;
                }
            }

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
        // Value order: a runtime macro set through setMacro, then the node's "value" attribute,
        // then the first "Node" child named "id-list" whose rules pass. A macro with no node and
        // no runtime value is returned unchanged. Filter macros are also qualified by
        // PrepareFilter.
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
            bFilter = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(xmlMacro, "filter"), false);    // Filter macro
        }

        // Runtime values win over the XML definition; an empty runtime value falls through to the
        // definition.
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

        // Returning the macro itself tells EvaluateAllMacros to skip it.
        if (xmlMacro == null) {
            return strMacro;
        }

        strValue = XmlUtils.GetNodeAttr(xmlMacro, "value");
        if (StringUtils.IsEmptyString(strValue)) {
            xmlNodes = xmlMacro.SelectNodes("Node");
            // Stays empty when no node matches
            strValue = "";

            for (int i = 0; i < xmlNodes.count(); i++) {
                IXmlNode xmlNode = xmlNodes.get(i);

                // An id-list node queries ids and substitutes them into its mask for ##LIST##.
                if (EvaluateNodeRules(xmlNode) &&
                        ("id-list".equals(XmlUtils.GetNodeAttr(xmlNode, "name")))) {
                    strMask = XmlUtils.GetNodeAttr(xmlNode, "mask");
                    strSql = XmlUtils.GetNodeAttr(xmlNode, "sql");

                    // The current company gets a pass over the SQL first so its own placeholders
                    // are filled.
                    pCompany = m_owner.getCurrentCompany();
                    if (pCompany != null) {
                        strSql = pCompany.PrepareSqlString(strSql);
                    }

                    try {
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

                        // The update clause runs after the body, so the comma is added before each
                        // value but the first. Rows 3 and 7 give "3", then ",", then "7", i.e.
                        // "3,7".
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

                    // No rows give "NULL", so a mask such as "ID IN (##LIST##)" stays valid SQL.
                    strValue = StringUtils.Replace(strMask, "##LIST##", StringUtils.IsEmptyString(strIdList) ? "NULL" : strIdList);
                    break;
                }
            }
        }

        XoneConnectionData connection = getConnection();
        strValue = connection.PrepareSqlString(strValue);
        // Bit-operation placeholders are left for the connection to rewrite in its own syntax.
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
			// Both names return a fresh wrapper around the definition node, not a copy of it.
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

	/**
	 * One argument formats with format 0; a second argument gives the format bits.
	 */
	private Object WrapVariantToString(String strMethod, Object[] vtParams) throws XoneGenericException {
		Object vValue = null;
		int iFormat = 0;
	
		CheckNullParameters(strMethod, vtParams);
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

	/**
	 * Replaces the collection's contents with objects built from a JSON array, given as a script
	 * array, a JSONArray or JSON text. The collection is cleared first, so a locked collection
	 * keeps its objects and also receives the new ones.
	 */
	@ScriptAllowed
	public XoneDataCollection loadFromJson(Object... vParams) throws Exception {
		final String CTE_FUNCTION = "loadFromJson";

		Utils.CheckNullParameters(CTE_FUNCTION, vParams);
		Utils.CheckIncorrectParamCount(CTE_FUNCTION, vParams, 1);

		JSONArray array;

		// Script arrays are copied element by element into a JSONArray so one loader handles every
		// input.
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
			array = new JSONArray(json);
		}

		ClearCollection();
		loadFromJsonArray(this, array);

		return this;
	}

	/**
	 * Each array element must be a JSON object; array-valued keys fill the contents collection of
	 * that name recursively, and a missing contents collection throws. Objects are added at index
	 * i, so the order matches the array.
	 */
	private static void loadFromJsonArray(XoneDataCollection collection, JSONArray array) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			final XoneDataObject dataObject = new XoneDataObject(collection);
			final JSONObject jsonObject = (JSONObject) array.get(i);

			final Iterator<String> keys = jsonObject.keys();

			// Cargar las propiedades del jsonObject como pares clave-valor en el XoneDataObject
			while (keys.hasNext()) {
				final String key = keys.next();
				final Object value = jsonObject.get(key);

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

			collection.AddItem(dataObject, i);
		}
	}

	/**
	 * Format bits apply to dates only and only when iFormat is non-zero: bit 1 or 2 moves the time
	 * to midnight and bit 1 also strips " 00:00:00"; otherwise bit 4 moves it to 23:59:59. Bit 8
	 * cleans any value afterwards. Example: 5 sets midnight and strips it, ignoring 4; 9 does the
	 * same and also cleans. Calendars are cloned so the caller's value is not changed.
	 */
	@Override
	public String variantToString(Object vValue, int iFormat) {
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
				tmVal.set(Calendar.HOUR_OF_DAY, 0);
				tmVal.set(Calendar.MINUTE, 0);
				tmVal.set(Calendar.SECOND, 0);
				
				if ((iFormat & 1) != 0) {
					bClean = true;
				}
			} else if ((iFormat & 4) != 0) {
				tmVal.set(Calendar.HOUR_OF_DAY, 23);
				tmVal.set(Calendar.MINUTE, 59);
				tmVal.set(Calendar.SECOND, 59);
			}
		}

		sValue = getConnection().DevelopObjectValue(vValue);
		if (bClean) {
			sValue = StringUtils.Replace(sValue, " 00:00:00", "");
		}

		if ((iFormat & 8) != 0) {
			sValue = Utils.cleanStringValue(sValue);
		}

		return sValue;
	}

	/**
	 * Same bit rules as the two-argument version, plus a date pattern that defaults to "yyyy-MM-dd
	 * HH:mm:ss" for dates when empty.
	 */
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
				tmVal.set(Calendar.HOUR_OF_DAY, 0);
				tmVal.set(Calendar.MINUTE, 0);
				tmVal.set(Calendar.SECOND, 0);
				if ((iFormat & 1) != 0) {
					bClean = true;
				}
			} else if ((iFormat & 4) != 0) {
				tmVal.set(Calendar.HOUR_OF_DAY, 23);
				tmVal.set(Calendar.MINUTE, 59);
				tmVal.set(Calendar.SECOND, 59);
			}

			if (TextUtils.isEmpty(sFormat)) {
				sFormat = "yyyy-MM-dd HH:mm:ss";
			}
		}

		sValue = getConnection().DevelopObjectValue(vValue, sFormat, false);

		if (bClean) {
			sValue = StringUtils.Replace(sValue, " 00:00:00", "");
		}
		if ((iFormat & 8) != 0) {
			sValue = Utils.cleanStringValue(sValue);
		}

		return sValue;
	}

	/**
	 * Accepts a raw XmlNode or a script wrapper around one; anything else throws.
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

		if (!(vtParams[0] instanceof XoneDataObject)) {
			throw new XoneGenericException(-9100, "VBS Runtime Error. Type Mismatch (1)");
		}

		return ObjectIndex((XoneDataObject)vtParams[0]);
	}

	/**
	 * The text only gets the collection's placeholder and macro preparation before the connection
	 * executes it; no filters are added.
	 */
	public Object WrapExecuteSqlString(Object[] vtParams) throws Exception {
		String strSqltext = null;

		CheckNullParameters("ExecuteSqlString", vtParams);
		CheckIncorrectParamCount("ExecuteSqlString", vtParams, 1);
		strSqltext = StringUtils.SafeToString(vtParams[0]);

		strSqltext = PrepareSqlString(strSqltext, false, false);

		XoneConnectionData connection = getConnection();
		return connection.ExecuteSqlString(strSqltext);
	}

    /**
     * Returns -1 for an empty string, a nameless connection or the main connection, which cannot
     * be redirected; otherwise replaces the connection string and returns 0.
     */
    private Object WrapSetCnnString(Object[] parameters)
    {
        String METHOD_NAME = "SetCnnString";
        String strNewConn;
        String strConName;

        CheckNullParameters(METHOD_NAME, parameters);
        CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

        strNewConn = StringUtils.SafeToString(parameters[0]);

        strConName = getConnection().getName();

        if (TextUtils.isEmpty(strNewConn) || TextUtils.isEmpty(strConName))
            return -1;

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
                // At least one of the two arguments must be an object; the message always reports
                // parameter 1.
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

    /**
     * Resolves both arguments by key, object or index and swaps their positions only when both are
     * in the ordered list; otherwise nothing changes. Always returns null.
     */
    @Nullable
    private Object WrapSwapItems(Object[] parameters) throws Exception
    {
        String METHOD_NAME = "WrapSwapItems";
        CheckIncorrectParamCount(METHOD_NAME, parameters, 2);
        CheckNullParameters(METHOD_NAME, parameters);

        XoneDataObject itemA = getFromVariant(parameters[0]);
        XoneDataObject itemB = getFromVariant(parameters[1]);

        int nIndexA = m_lstOrderedList.indexOf(itemA);
        int nIndexB = m_lstOrderedList.indexOf(itemB);

        if (nIndexA != -1 && nIndexB != -1)
            Collections.swap(m_lstOrderedList, nIndexA, nIndexB);

        return null;
    }

    // Resolves an item given its key, a runtime object or its index
    private XoneDataObject getFromVariant(Object value) throws Exception
    {
        // Strings are treated as keys, not as numeric indexes.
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

        return Group(p1);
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
        String lName = name.toLowerCase();

        CheckNullParameters(name, parameters);

        // type 2 reads the value, type 1 assigns it
        switch(type)
        {
            case InvokeType.INVOKE_TYPE_PROPERTY_GET:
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
                    int key = NumberUtils.SafeToInt(p1);

                    if (lName.equals("macro"))
                        info = getMacro(key);

                    else if (lName.equals("variables"))
                        info = getVariables(key);
                }

                break;

            case InvokeType.INVOKE_TYPE_PROPERTY_SET:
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

        return PropertyName(index);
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

        if (parameters != null && parameters.length > 0)
        {
            int count = parameters.length;

            if (count > 1)
            {
                String strMessage = m_messages
                        .GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
                        .replace("{0}", METHOD_NAME);
                throw new XoneGenericException(-91109, strMessage);
            }

            reset = NumberUtils.SafeToBool(parameters[0]);
        }

        return StartBrowse(reset);
    }


    /**
     * Only linkfilter, filter and sort can be assigned; the read-only names throw -91107 on
     * assignment. Reads return the value, with null strings returned as ""; names outside the read
     * list end in an illegal call error.
     */
    private Object WrapNormalProperty(String name, int type, Object[] parameters) throws Exception
    {
        String METHOD_NAME = name;

        Object res = null;

        // type 1 assigns the property, type 2 reads it
        switch(type)
        {
            case InvokeType.INVOKE_TYPE_PROPERTY_SET:
                CheckNullParameters(METHOD_NAME, parameters);
                CheckIncorrectParamCount(METHOD_NAME, parameters, 1);

                String value1 = parameters[0] == null ? null : parameters[0].toString();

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
                return res;
            case InvokeType.INVOKE_TYPE_PROPERTY_GET:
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

    /**
     * Index-based access uses XoneObjectList's positional lookup, so the order is that list's.
     */
    public Object getVariables(int index)
    {
        return m_lstVariables.get(index);
    }

    public void setVariables(int index, Object value)
    {
        m_lstVariables.put(index, value);
    }

	@Override
	@ScriptAllowed
	public String getMacro(int index) {
		return (String)m_lstMacros.get(index);
	}

	@Override
	@ScriptAllowed
	public void setMacro(int index, String value) {
		m_lstMacros.put(index, value);
	}


		/**
		 * Read through CollPropertyValue, so platform, stylesheet and parent values apply;
		 * defaults to false.
		 */
		boolean getReplicate() {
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

		/**
		 * Needed after unparceling: re-links every object to this collection and rebuilds the key
		 * map, which readFromParcel leaves empty. Objects whose id cannot be read are skipped with
		 * a printed trace.
		 */
		public void setOwnerApp(XoneApplication owner) {
			m_owner = owner;
	        m_messages = m_owner.getMessageHolder();

	        XoneDataObject pObj = null;
	        Iterator<XoneDataObject> iterator = m_lstOrderedList.iterator();
	        while(iterator.hasNext())
	        {
	            pObj = iterator.next();
	            pObj.setOwnerCollection(this);

	            String objectId = "";
	            try
	            {
	                objectId = pObj.GetObjectIdString();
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
	    
	    /**
	     * Scope of the owner's current execution context.
	     */
	    @Override
	    public IRuntimeScope getScope()
	    {
	    	return getOwnerApp().getCurrentContext().getCurrentScope();
	    }	    
	    public boolean isIndexed()
	    {
	    	return m_bisIndexed;
	    }

	/**
	 * Own property names, then own button names, then the parent's list appended as is, so a name
	 * declared in both appears twice; throws -17778 when the parent cannot be loaded.
	 */
	@Override
	public ArrayList<String> GetFields() throws Exception {
		ArrayList<String> arrResult = new ArrayList<String>();
		
		for (IXmlNode xn : m_xmlNode.SelectNodes("prop"))
			arrResult.add(xn.getAttrValue("name"));
		
		for (IXmlNode xn : m_xmlNode.SelectNodes("button"))
			arrResult.add(xn.getAttrValue("name"));

		// Check for the inherited collection
		if (!StringUtils.IsEmptyString(m_strParentCollection)) { 
			if (this.getParentCollection() == null) {
				String strMessage = m_messages.GetMessage("SYS_MSG_COLL_FIELDEXISTSFAIL",
						"CXoneDataCollection::GetFields failed. Collection '{0}' inherits '{1}' and it cannot be found.");
				strMessage = strMessage.replace("{0}", m_strName).replace("{1}", m_strParentCollection);
				throw new XoneGenericException(-17778, strMessage);	
			}

			arrResult.addAll(this.getParentCollection().GetFields());
		}
		
		return arrResult;
	}
	
	/**
	 * True for a declared property or button, the key field, or any field the parent declares;
	 * throws -17778 when the parent cannot be loaded.
	 */
	@Override
	public boolean FieldExists(String strFieldName) throws Exception {	
		IXmlNode xn = m_xmlNode.SelectSingleNode("prop", "name", strFieldName);
		if (xn != null)
			return true;
			
		xn = m_xmlNode.SelectSingleNode("button", "name", strFieldName);
		if (xn != null)
			return true;
		
		if (m_strPk.equals(strFieldName))
			return true;
		
		if (!StringUtils.IsEmptyString(m_strParentCollection)) { 
			if (this.getParentCollection() == null) {
				String strMessage = m_messages.GetMessage("SYS_MSG_COLL_FIELDEXISTSFAIL",
						"CXoneDataCollection::FieldExists failed. Collection '{0}' inherits '{1}' and it cannot be found.");
				strMessage = strMessage.replace("{0}", m_strName).replace("{1}", m_strParentCollection);
				throw new XoneGenericException(-17778, strMessage);	
			}

			return this.getParentCollection().FieldExists(strFieldName);
		}
		
		return false;
	}

	/**
	 * Looks in this node and then the parent; errors loading the parent are printed and give
	 * false.
	 */
	@Override
	public boolean NodeExists(String strNodeType, String strName) {
		IXmlNode xn = m_xmlNode.SelectSingleNode(strNodeType, "name", strName);
		if( xn != null )
			return true;
		
		if (StringUtils.IsEmptyString(m_strParentCollection))
			return xn != null;
		
		try {
			XoneDataCollection pCon = getParentCollection();
			if( pCon != null )
				return pCon.NodeExists(strNodeType, strName);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return xn != null;
	}

	@Override
	public XoneDataObject get(String strKey) throws Exception
	{
		return GetObject(strKey);
	}
	
	@Override
	public XoneDataObject get(int nIndex) {
		return GetObject(nIndex);
	}

	@Override
	@ScriptAllowed
	public XoneDataObject get(long nIndex) {
		return GetObject((int) nIndex);
	}

	/**
	 * Index past the end returns null, and a negative index is treated as 0.
	 */
	public XoneDataObject GetObject(int nIndex)
	{
		if (m_lstOrderedList.size() <= nIndex)
			return null;
		
		if (nIndex < 0) 
			nIndex = 0;

		return m_lstOrderedList.elementAt(nIndex);
	}

	/**
	 * Tries the key map first; on a miss searches by the key field, converting the text to a Long
	 * unless keys are strings, so "12" matches a numeric key of 12.
	 */
	public XoneDataObject GetObject(String strID)  throws Exception {
		Object key = strID;
		if (m_lstObjectList.containsKey(strID))
			return m_lstObjectList.get(strID);

		return GetObject(getIdFieldName(), !m_bStringPk ? 
												NumberUtils.SafeToLongObj(strID) : key);
	}
	
	/**
	 * String keys are quoted with embedded quotes doubled, e.g. O'Brien gives 'O''Brien'; numeric
	 * keys lose every quote, so '12' gives 12.
	 */
	private String FormatKeyValue(String strID) {
		if (getStringKey())
			return "'" + strID.replace("'", "''") + "'";
		
		return StringUtils.removeChars(strID, "'");
	}
  
	public String getPrefix() {
		return m_strPrefix;
	}
  
	public void setPrefix(String strPrefix) {
		m_strPrefix = strPrefix;
	}
	
    public String getConnectionName() {
		return m_strConnectionName;
	}

	/**
	 * Resolves the connection right away, unlike getConnection's lazy lookup.
	 */
	public void setConnectionName(String strConnectionName) {
		m_strConnectionName = strConnectionName;
		m_connection = m_owner.GetConnection(m_strConnectionName);
	}

	@Override
	@ScriptAllowed
	public String getFilter() {
		return m_strFilter;
	}

	@Override
	@ScriptAllowed
	public void setFilter(String strFilter)	{
		m_strFilter = strFilter;
	}
	
	@Override
	@ScriptAllowed
	public String getLinkFilter() {
		return m_strLinkFilter;
	}

	@Override
	@ScriptAllowed
	public void setLinkFilter(String strLinkFilter) {
		m_strLinkFilter = strLinkFilter;
	}

	@Override
	public boolean Reload(IXmlNode xn) throws Exception {
		return Reload(xn, false);
	}
	
	/**
	 * A reload with the same node is skipped unless layouts are requested; otherwise every
	 * structure derived from the old node is reset, including the owner's attribute cache for this
	 * collection, before Load reads the new one.
	 */
	@Override
	public boolean Reload(IXmlNode xn, boolean bLoadLayouts) throws Exception	{
		if (!bLoadLayouts && m_xmlNode.equals(xn))
			return true;
		
		m_xmlNode = xn;
		m_cachePlatformNodes.clear();
		m_parsedAccessString = null;
	    m_lstBitProps.clear();
	    m_lstFieldMappings.clear();
	    m_lstFormulaProps.clear();
	    m_lstMacros.clear();
	    m_lstProperties.clear();
	    m_nPropertyCount = -1;
	    m_nGroupCount = -1;
	    m_nBrowseLength = -1;
	    m_bPropsCollected = false;
	    m_layout = null;
	    
	    m_owner.ClearCollPropValueCache(m_strName);
        
	    return Load();
	}
	
	/**
	 * Order matters: the name is read first because every cached lookup is keyed by it,
	 * connections are registered before the collection's own connection is resolved, and include
	 * layouts are merged before properties are collected. Returns false when a declared connection
	 * fails to load.
	 */
	public boolean Load() throws Exception {
		if (m_xmlNode == null)
			return true;

		m_strName = m_xmlNode.getAttrValue("name");
		
		// An empty name would break every cache keyed by collection name, so it is an error.
		if (StringUtils.IsEmptyString(m_strName))	{
			throw new Exception(m_messages.GetMessage("SYS_MSG_COLL_NONAME",
					"Cannot create a collection with an empty name."));
		}

		if (!ExtractConnections()) {
			Utils.DebugLog("XoneAndroidFramework", "DataCollection.Load(): Cannot extract connections from collection " + m_strName);
			return false;
		}

		// Get the collection connection 
		String strConnectionName = CollPropertyValue("connection");
		if( !StringUtils.IsEmptyString(strConnectionName) ) {
			m_strConnectionName = strConnectionName;
			m_connection = m_owner.GetConnection(m_strConnectionName);
		}
		else
			m_connection = m_owner.GetConnection();

		// Set up properties
		m_bLoadLayouts = StringUtils.ParseBoolValue(CollPropertyValue("load-layouts"), true);
		m_bisIndexed = StringUtils.ParseBoolValue(CollPropertyValue("indexed"), false);
		m_bCheckOwner = StringUtils.ParseBoolValue(CollPropertyValue("check-owner"), true);
		m_bIsSpecial = StringUtils.ParseBoolValue(CollPropertyValue("special"), false);
		m_bStringPk = StringUtils.ParseBoolValue(CollPropertyValue("stringkey"), false);
		m_bObjLoadAll = StringUtils.ParseBoolValue(CollPropertyValue("obj-loadall"), true);
		m_bVolatile = StringUtils.ParseBoolValue(CollPropertyValue("volatile"), false);
		m_bDeferredLoad = StringUtils.ParseBoolValue(CollPropertyValue("deferred-load"), true);
		m_bDebug = StringUtils.ParseBoolValue(CollPropertyValue("sql-debug"), false);

		String strUseRaw = CollPropertyValue("userawsql");
		// An explicit "userawsql" value wins; otherwise raw SQL is used when the connection cannot
		// run subqueries.
		m_bUseRaw = StringUtils.ParseBoolValue(strUseRaw, true);
		
		// If value was not set, use raw SQL when the connection has no subquery support
		if( StringUtils.IsEmptyString(strUseRaw) ) {
			if(getConnection() != null) {
				m_bUseRaw = !getConnection().getSubqueries();
			}
		}
		
		m_bParseSQL = StringUtils.ParseBoolValue(CollPropertyValue("sql-parser"), true);

		String strPkValue = CollPropertyValue("idfieldname");
		if (!StringUtils.IsEmptyString(strPkValue)) {
			m_strPk = strPkValue;
			// The key type follows "stringkey": string keys read as strings, others as integers.
			m_nPkType = StringUtils.ParseBoolValue(CollPropertyValue("stringkey"), false) ? PROP_TYPE_STRING : PROP_TYPE_INTEGER; 
			if (m_strPk.indexOf(",") != -1)
				m_bMultipleKey = true;
		}

		String strPrefix = CollPropertyValue("object-prefix");
		if( !StringUtils.IsEmptyString(strPrefix) )
			m_strPrefix = strPrefix;
		
		// The XML "filter" becomes the link filter, so a script's setFilter adds to it instead of
		// replacing it.
		m_strLinkFilter = CollPropertyValue("filter");
		m_strSort = CollPropertyValue("sort");
		m_strLookupMacroName = CollPropertyValue("lookup-macro");
		
		m_strAccessString = CollPropertyValue("sql");
		// A value without a space is a bare table name, e.g. "clients", later wrapped as "SELECT *
		// FROM clients rrss".
		if (!StringUtils.IsEmptyString(m_strAccessString))
			m_bSingleObject = m_strAccessString.indexOf(' ') == -1;

		m_strProgId = CollPropertyValue("progid");
		m_strClassName = CollPropertyValue("classname");

		m_strParentCollection = CollPropertyValue("inherits");
		// A collection naming itself as parent would recurse forever in every inherited lookup.
		if (!TextUtils.isEmpty(m_strParentCollection) && m_strParentCollection.equals(m_strName))
			m_strParentCollection = "";

		String strThreshold = CollPropertyValue("threshold");
		if( !StringUtils.IsEmptyString(strThreshold))
			m_nThreshold = NumberUtils.SafeToInt(strThreshold);
		
		String strMaxrows = CollPropertyValue("maxrows");
		if( !StringUtils.IsEmptyString(strMaxrows))
			m_nMaxRows = NumberUtils.SafeToInt(strMaxrows);

		m_strObjectName = CollPropertyValue("objname");
		if( StringUtils.IsEmptyString(m_strObjectName) && !m_bIsSpecial)
			m_strObjectName = m_strName;
		
		m_strUpdateObject = CollPropertyValue("updateobj");
		
		// Check for translated properties, inherited or own
		if (getParentCollection() != null)
			m_bHasXlatProps = getParentCollection().getHasXlatProperties();

		// Only own properties are checked when the parent has none.
		if (!m_bHasXlatProps)
			if (GetNodeList("prop", "xlat", null, true).count() > 0)
				m_bHasXlatProps = true;
		
		// Cache all formula properties
		IXmlNodeList xnl = m_xmlNode.SelectNodes("prop", "formula", "", true);
		for (int nIndex = 0; nIndex < xnl.count(); nIndex++) {
			IXmlNode xn = xnl.get(nIndex);
			m_lstFormulaProps.add(xn.getAttrValue("name"));
		}

		xnl = m_xmlNode.SelectNodes("prop", "bit", "", true);
		for (int nIndex = 0; nIndex < xnl.count(); nIndex++) {
			IXmlNode xn = xnl.get(nIndex);
			m_lstBitProps.add(xn.getAttrValue("name"));
		}
		
		// Merged layout nodes must be in the definition before the property list is built from it.
		LoadIncludeLayoutNodes();
		
		// With layouts, the layout is built from the collected properties and told which fields
		// carry color, date range and subject roles; without layouts the properties are still
		// collected once.
		if (LoadLayouts()) {
			if (m_layout == null) {
				m_layout = new XoneViewLayoutV2();
					
				CollectCollProperties();				
				m_layout.build(this, -1);
		
				m_layout.setColorViewField(m_strColorViewField);
				m_layout.DateFromField = m_strDateFromField;
				m_layout.DateToField = m_strDateToField;
				
				// Add the subject fields
				for (int nIndex = 0; nIndex < m_lstProperties.count(); nIndex++) {
					IXmlNode xProp = m_lstProperties.get(nIndex);
					boolean bSubject = StringUtils.ParseBoolValue(xProp.getAttrValue("subject"), false);
		    		if (bSubject)
		    			m_layout.AddSubjectField(xProp.getAttrValue("name"));
				}
			}
		}
		else if (!m_bPropsCollected)
			CollectCollProperties();

		LoadIncludeFiles();
		
		return true;
	}

    /**
     * Layouts load only when both the application and this collection's "load-layouts" attribute
     * allow them.
     */
    private boolean LoadLayouts() {
    	if (!m_owner.LoadLayouts())
    		return false;
    	
    	return m_bLoadLayouts;
    }
    
    /**
     * Each "include-layout" child is replaced by the contents of its file; every include starts
     * with a null insertion point, so its nodes are inserted right after the include element
     * itself.
     */
    private void LoadIncludeLayoutNodes() throws Exception {
		// Extract all layout includes and merge them into the collection node
    	IXmlNodeList xnl = m_xmlNode.SelectNodes("include-layout");
    	if (xnl.count() <= 0)
    		return;

    	IXmlNode lastNode = null;
    	
    	for (IXmlNode xn : xnl)
    		LoadIncludeLayoutNode(xn, lastNode);    	    	
    }
    
    /**
     * Copies the include's group and frame into child prop, frame and include-layout nodes that
     * lack them, inserts the nodes in order after lastNode, expands nested includes in place, then
     * removes the include element. Returns the last inserted node so the caller can continue after
     * it.
     */
    private IXmlNode LoadIncludeLayoutNode(IXmlNode xn, IXmlNode lastNode) throws Exception {
    	String strLayoutGroup = xn.getAttrValue("group");
    	String strFrameGroup = xn.getAttrValue("frame");
    	
		IXmlNode xnRoot = m_owner.LoadIncludeLayoutFile(xn).getRootNode();
		
		IXmlNodeList xnlProps = xnRoot.getChildNodes();
		if (xnlProps.count() <= 0)
			return lastNode;

		for (int cnt = 0, total = xnlProps.count(); cnt < total; cnt++) {
			
			if (lastNode == null)
				lastNode = xn;
			
			IXmlNode xnProp = xnlProps.get(cnt);

			String strNodeName = xnProp.getName();
			
			if (strNodeName.compareTo("prop") == 0 ||
					strNodeName.compareTo("frame") == 0 ||
					strNodeName.compareTo("include-layout") == 0) {
				String strLayout = xnProp.getAttrValue("group");
				String strFrame = xnProp.getAttrValue("frame");
				
				if (TextUtils.isEmpty(strLayout) && !TextUtils.isEmpty(strLayoutGroup))
					xnProp.setAttrValue("group", strLayoutGroup);
				
				if (TextUtils.isEmpty(strFrame) && !TextUtils.isEmpty(strFrameGroup))
					xnProp.setAttrValue("frame", strFrameGroup);
			}
			
			if (strNodeName.compareTo("include-layout") == 0) {
				lastNode = LoadIncludeLayoutNode(xnProp, lastNode);
				// The nested include's nodes were already merged by the recursive call, so only
				// its element is dropped.
				xnRoot.Remove(xnProp);
			}
			else {
				xnProp.setParentNode(m_xmlNode);
				m_xmlNode.InsertAfter(xnProp, lastNode);
				
				lastNode = xnProp;
			}    	    	
    	}
    	
		m_xmlNode.Remove(xn);
		
		return lastNode;
    }
    	
	/**
	 * Compiles each script include once per call; a leading slash or backslash is stripped,
	 * encoding defaults to ISO-8859-1 and language to the application default. A failed
	 * non-JavaScript include stops the method with false; JavaScript loading results are not
	 * checked.
	 */
	private boolean LoadIncludeFiles() throws Exception {
		// Extract all includes and compile them
    	IXmlNodeList xnl = m_xmlNode.SelectNodes("include");    	    	
    	
    	Hashtable<String, String> lstUnique = new Hashtable<String, String>();
    	
    	for (int nIndex = 0; nIndex < xnl.count(); nIndex++) {
    		IXmlNode xn = xnl.get(nIndex);

    		String strIncludeFile = xn.getAttrValue("file");
    		
    		if (strIncludeFile.startsWith("/") || strIncludeFile.startsWith("\\"))
    			strIncludeFile = Utils.fixPath(strIncludeFile.substring(1), true);

    		String strIncludeType = xn.getAttrValue("language");
    		String strEncoding = xn.getAttrValue("encoding");
     		boolean bDelayCompilation = StringUtils.ParseBoolValue(xn.getAttrValue("delay-compilation"), false);
     		boolean bCompile = StringUtils.ParseBoolValue(xn.getAttrValue("compile"), true);
    		
    		if (TextUtils.isEmpty(strEncoding))
    			strEncoding = "ISO-8859-1";
    		
    		if (StringUtils.IsEmptyString(strIncludeType))
    			strIncludeType = m_owner.getDefaultScriptLanguage();
    		
    		// Load the file
    		if (!lstUnique.containsKey(strIncludeFile)) {
    			lstUnique.put(strIncludeFile, strIncludeFile);
    				    			    				
    			if (strIncludeType.compareToIgnoreCase("javascript") == 0) {
    				getOwnerApp().LoadJavascriptIncludeFile(strIncludeFile, strEncoding, bDelayCompilation, bCompile, new ScriptContext(this));
    			} else if (m_owner.LoadIncludeFile(strIncludeFile, null, strIncludeType, strEncoding) == null)
    				return false;
    		}
    	}
    	
    	return true;
	}
	
	/**
	 * Registers every named connection declared inside the collection that the owner does not know
	 * yet; returns false at the first one that fails to load.
	 */
	private boolean ExtractConnections()	{
		IXmlNodeList xnl = m_xmlNode.SelectNodes("connection");
		
		for (int nIndex = 0; nIndex < xnl.count();	nIndex++) {
			IXmlNode xnConnection = xnl.get(nIndex);
			String strName = xnConnection.getAttrValue("name");
			
			if (!StringUtils.IsEmptyString(strName)) {
				if (m_owner.GetConnection(strName) == null)	{
					if (!m_owner.LoadConnection(xnConnection)) {
						return false;
					}
				}
			}
		}
			
	    return true;
	}

	/**
	 * Resolved on first use so a collection restored from a parcel can still find its connection
	 * by name.
	 */
	@ScriptAllowed
	public XoneConnectionData getConnection() {
		// Resolve the connection lazily by name if it was not set yet
		if(m_connection == null)
			m_connection = m_owner.GetConnection(m_strConnectionName);
		
		return m_connection;
	}

	@ScriptAllowed
	public String getAccessString()	{
		return m_strAccessString;
	}

	@ScriptAllowed
	public boolean getMultipleKey()	{
		return m_bMultipleKey;
	}
	
	public Vector<String> getKeyFields() {
		return m_lstKeyFields;
	}
	
	@Override
	public String getObjectName() {
		return m_strObjectName;
	}
	
	public void setObjectName(String strObjectName) {
		m_strObjectName = strObjectName;
	}
	
	public String getUpdateObjectName() {
		return m_strUpdateObject;
	}
	
	public void setUpdateObjectName(String strUpdateObject) {
		m_strUpdateObject = strUpdateObject;
	}

	/**
	 * The resolved parent is cached in m_parent; a collection naming itself throws -2322.
	 */
	@Override
	public XoneDataCollection getParentCollection() throws Exception {
		if (m_parent != null)
			return m_parent;
		
		if (StringUtils.IsEmptyString(m_strParentCollection))
			return null;

		if (m_strName.equals(m_strParentCollection))
			throw new XoneGenericException(-2322, "CXoneDataCollection::ParentCollection has failed for collection " + m_strName + ". Cannot define a parent collection as its own.");
		
		m_parent = m_owner.GetCollection(m_strParentCollection);
		return m_parent;
	}

	public long getBrowseLength() {
		return m_nBrowseLength;
	}

	@Override
	@ScriptAllowed
	public long getCount() {
		return m_lstOrderedList.size();
	}
	
	/**
	 * Blocks until the property list is complete, waiting on the event when there is one or
	 * otherwise releasing the monitor in 5 ms waits until the flag is set. An interrupt ends the
	 * wait and returns the list as it is.
	 */
	public synchronized XmlNodeList getPropertyList() {
        try {
        	if (m_propsCollected != null)
        		m_propsCollected.waitOne();
        	else {
            	while (!m_bPropsCollected)
    				wait(5);	                
        	}
        } catch(InterruptedException e) {
        }

        return m_lstProperties;
	}
	     
	public synchronized Hashtable<String, String> getTypeList() {
        try {
        	if (m_propsCollected != null)
        		m_propsCollected.waitOne();
        	else {
            	while (!m_bPropsCollected)
    				wait(5);	                
        	}
        } catch(InterruptedException e) {
        }

        return m_lstPropTypes;
	}
	
	public synchronized Hashtable<String, String> getTitleList() {
        try {
        	if (m_propsCollected != null)
        		m_propsCollected.waitOne();
        	else {
            	while (!m_bPropsCollected)
    				wait(5);	                
        	}
		} catch(InterruptedException e) {
		}

        return m_lstPropTitles;
	}

	public boolean getIsDebugging() {
		return m_bDebug;
	}

	public void setIsDebugging(boolean bDebug) {
		m_bDebug = bDebug;
	}

	public boolean getXlatExist() {
		return m_bXlatExist;
	}
	
	public void setXlatExist(boolean bXlatExist) {
		m_bXlatExist = bXlatExist;
	}

	public boolean getDeferredLoad() {
		return m_bDeferredLoad;
	}

	@Override
	@ScriptAllowed
	public String getSort() {
		return m_strSort;
	}

	@Override
	@ScriptAllowed
	public void setSort(String strSort) {
		m_strSort = strSort;
	}

	/**
	 * Placeholders PrepareSqlString fills from this collection's own state, and the marker every
	 * macro starts and ends with.
	 */
	private static final String SQL_BLOCK_KEY = "##";
	private final static String VIRTUAL_FILTER_KEY = SQL_BLOCK_KEY + "FILTER" + SQL_BLOCK_KEY;
	private final static String VIRTUAL_LINKFILTER_KEY = SQL_BLOCK_KEY + "LINKFILTER" + SQL_BLOCK_KEY;
	private final static String VIRTUAL_ACCESSSTRING_KEY = SQL_BLOCK_KEY + "ACCESS_STRING" + SQL_BLOCK_KEY;
	private final static String VIRTUAL_ROWID_KEY = SQL_BLOCK_KEY + "ROWID" + SQL_BLOCK_KEY;
	private static final String VIRTUAL_BIT_KEY = SQL_BLOCK_KEY + "BIT" + SQL_BLOCK_KEY;

	/**
	 * Collects properties on first use and adds the parent's count, which also becomes the index
	 * offset. Example: 10 inherited and 5 own properties give an offset of 10 and a count of 15,
	 * cached until Reload.
	 */
	@Override
	@ScriptAllowed
	public int getPropertyCount() throws Exception{
		if (m_nPropertyCount != -1) {
			return m_nPropertyCount;
		}
		int nResult = m_lstProperties.count();
		if(nResult == 0 && !m_bPropsCollected){
			nResult = CollectCollProperties();
		}

		if (getParentCollection() != null) {
			m_nPropIdxOffset = getParentCollection().getPropertyCount();
			nResult += m_nPropIdxOffset;
		}

		m_nPropertyCount = nResult;

		return m_nPropertyCount;
	}

	/**
	 * Decides the layout version by the first "group" child: if it has children the file is
	 * version 2, otherwise version 1; children after that group are not examined.
	 */
	private int GetCollectionXmlVersion(){
		if(m_xmlNode == null)
			return 1;

		int nVersion = 1;
		ArrayList<IXmlNode> lstCheck = m_xmlNode.getChildren();
		boolean bCheckVersion = false;
		for (int nCheck = 0; nCheck < lstCheck.size(); nCheck++) {
			IXmlNode item = lstCheck.get(nCheck);
			String strFindName = item.getName();

			if (strFindName.equals("group")) {
				if(item.hasChildNodes()){
					nVersion = 2;
					break;
				}
				bCheckVersion = true;
			}
			if(bCheckVersion)
				break;
		}

		return nVersion;
	}

	/**
	 * Walks groups and frames recursively, stamping each collected prop or button with its group
	 * (default "1") and frame; nodes with "redef" are skipped. The first properties flagged
	 * colorview, datefrom and dateto are remembered for the layout. Each call sets the collected
	 * flag and event on return.
	 */
	private int ReadCollPropertiesV2(IXmlNode node, String strGroup,
									 String strFrame, int nDepth){
		ArrayList<IXmlNode> lstCheck = node.getChildren();
		for (int nCheck = 0; nCheck < lstCheck.size(); nCheck++) {
			IXmlNode item = lstCheck.get(nCheck);

			String strFindName = item.getName();
			String strAux;

			if (strFindName.equals("prop") || strFindName.equals("button")) {
				strAux = item.getAttrValue("redef");

				if(StringUtils.IsEmptyString(strAux)){
					synchronized (m_lstProperties) {
						item.setAttrValue("group", !TextUtils.isEmpty(strGroup)? strGroup: "1");
						if(!TextUtils.isEmpty(strFrame))
							item.setAttrValue("frame", strFrame);
						m_lstProperties.addNode(item);
					}

					if(StringUtils.IsEmptyString(m_strColorViewField))
						if(StringUtils.ParseBoolValue(item.getAttrValue("colorview"), false))
							m_strColorViewField = item.getAttrValue("name");

					if(StringUtils.IsEmptyString(m_strDateFromField))
						if(StringUtils.ParseBoolValue(item.getAttrValue("datefrom"), false))
							m_strDateFromField = item.getAttrValue("name");

					if(StringUtils.IsEmptyString(m_strDateToField))
						if(StringUtils.ParseBoolValue(item.getAttrValue("dateto"), false))
							m_strDateToField = item.getAttrValue("name");
				}

			} else if(strFindName.equals("group")){
				// A group starts a new group id and clears the frame for its children.
				ReadCollPropertiesV2(item,
						item.getAttrValue("id"), "", nDepth+1);

			} else if(strFindName.equals("frame")){
				// A frame is itself stamped with the enclosing group and frame, then its children
				// take its name as their frame.
				item.setAttrValue("group", !TextUtils.isEmpty(strGroup)?
						strGroup: "1");
				if(!TextUtils.isEmpty(strFrame))
					item.setAttrValue("frame", strFrame);

				ReadCollPropertiesV2(item, strGroup,
						item.getAttrValue("name"), nDepth+1);

			} else{
				ReadCollPropertiesV2(item, strGroup, strFrame, nDepth+1);
			}
		}

		m_bPropsCollected = true;
		if(m_propsCollected != null)
			m_propsCollected.set();

		return m_lstProperties.count();
	}

	/**
	 * Version 1 files keep props and buttons as direct children, so only those are collected, in
	 * document order.
	 */
	private int ReadCollPropertiesV1(){
		String strFindName, strAux;
		ArrayList<IXmlNode> lstCheck = m_xmlNode.getChildren();
		for (int nCheck = 0; nCheck < lstCheck.size(); nCheck++) {
			IXmlNode item = lstCheck.get(nCheck);

			strFindName = item.getName();
			if (strFindName.equals("prop") || strFindName.equals("button")) {
				strAux = item.getAttrValue("redef");

				if(StringUtils.IsEmptyString(strAux)){
					synchronized (m_lstProperties) {
						m_lstProperties.addNode(item);
					}

					if(StringUtils.IsEmptyString(m_strColorViewField))
						if(StringUtils.ParseBoolValue(item.getAttrValue("colorview"), false))
							m_strColorViewField = item.getAttrValue("name");

					if(StringUtils.IsEmptyString(m_strDateFromField))
						if(StringUtils.ParseBoolValue(item.getAttrValue("datefrom"), false))
							m_strDateFromField = item.getAttrValue("name");

					if(StringUtils.IsEmptyString(m_strDateToField))
						if(StringUtils.ParseBoolValue(item.getAttrValue("dateto"), false))
							m_strDateToField = item.getAttrValue("name");
				}
			}
		}

		m_bPropsCollected = true;
		if(m_propsCollected != null)
			m_propsCollected.set();
		return m_lstProperties.count();
	}

	/**
	 * Starts a fresh list under the locker, then reads it in the shape m_nVersionXml selects.
	 */
	private int CollectCollProperties(){

		synchronized (m_locker) {
			m_lstProperties = new XmlNodeList();
			if (m_nVersionXml == 2) {
				return ReadCollPropertiesV2(m_xmlNode, "", "", 0);
			} else {
				return ReadCollPropertiesV1();
			}
		}
	}

	/**
	 * Develops the script filter in order: collection placeholders, date macros, macros, then the
	 * owner object's SQL preparation. Returns null when no filter is set.
	 */
	@Override
	@ScriptAllowed
	public String getDevelopedFilter() throws Exception{
		String strFilter=null;

		if(!StringUtils.IsEmptyString(m_strFilter)){
			strFilter = DevelopCollFilters(m_strFilter);
			strFilter = DevelopFilterMacros(strFilter);
			strFilter = EvaluateAllMacros(strFilter, true);
			if(m_pOwnerObject != null)
				strFilter = m_pOwnerObject.PrepareSqlString(strFilter);
		}

		return strFilter;
	}

	@Override
	@ScriptAllowed
	public String getDevelopedLinkFilter() throws Exception{
		String strFilter=null;

		if(!StringUtils.IsEmptyString(m_strLinkFilter)){
			strFilter = DevelopCollFilters(m_strLinkFilter);
			strFilter = DevelopFilterMacros(strFilter);
			strFilter = EvaluateAllMacros(strFilter, true);
			if(m_pOwnerObject != null)
				strFilter = m_pOwnerObject.PrepareSqlString(strFilter);
		}

		return strFilter;
	}


	/**
	 * Builds the full SELECT the collection would run, without opening it. Non-raw queries are
	 * wrapped and filtered, e.g. access "SELECT * FROM t" with filter "X=1" gives "SELECT * FROM
	 * (SELECT * FROM t) rrss WHERE ((X=1)) "; raw queries get the filters embedded instead. Any
	 * sort is appended as ORDER BY before macros are expanded.
	 */
	@ScriptAllowed
	public String getDevelopedAccessString() throws Exception{

		String strAux;
		String strRes = getAccessString();
		if(StringUtils.IsEmptyString(strRes))
			return null;

		if(m_bParseSQL){
			if(m_bSingleObject){
				strAux = "SELECT * FROM " + strRes + " rrss";
			}else{
				if(!m_bUseRaw){
					strAux = "SELECT * FROM (" + strRes + ") rrss";
				}else{
					strAux = "";
				}
			}

			if(!m_bUseRaw)
				strRes = strAux + ApplyFilters(true);
			else
				strRes = EmbedFilters(null);
		}

		strAux = PrepareSort(m_strSort);
		if(!StringUtils.IsEmptyString(strAux)){
			strAux = " ORDER BY " + strAux;
			strRes += strAux;
		}

		return EvaluateAllMacros(PrepareSqlString(strRes, false,
				IsSqlPrefiltered()));
	}

	/**
	 * Falls back to the key field when no separate update id field is declared.
	 */
	public String getUpdateIdFieldName() {
		String strReturn = CollPropertyValue("updateidfieldname");
		if(StringUtils.IsEmptyString(strReturn))
			strReturn = m_strPk;
		return strReturn;
	}

	/**
	 * Counted once, including inherited groups when none are declared here.
	 */
	@Override
	@ScriptAllowed
	public int getGroupCount(){
		if(m_nGroupCount != -1)
			return m_nGroupCount;

		return (m_nGroupCount = GetNodeList("group").count());
	}

	@Override
	public String getFixedUpdateObjectName() {
		return getConnection().FixObjectName(m_strUpdateObject);
	}

	@Override
	public boolean getHasXlatProperties() {
		return m_bHasXlatProps;
	}

	@Override
	@ScriptAllowed
	public String getMacro(String strKey){
		if(!m_lstMacros.containsKey(strKey))
			return null;

		return (String)m_lstMacros.get(strKey);
	}

	/**
	 * Null is stored as "", and a cached parse whose access string contains this macro is dropped
	 * so the next query sees the new value.
	 */
	@Override
	@ScriptAllowed
	public void setMacro(String strKey, String strValue){
		if(strValue == null)
			strValue = "";
		m_lstMacros.put(strKey, strValue);
		if(m_parsedAccessString != null) {
			if(m_strAccessString.indexOf(strKey) != -1)
				m_parsedAccessString = null;
		}
	}

	@ScriptAllowed
	public int getMacroCount(){
		return m_lstMacros.size();
	}

	@Override
	@ScriptAllowed
	public Object getVariables(String strKey){
		if(!m_lstVariables.containsKey(strKey))
			return null;

		return m_lstVariables.get(strKey);
	}

	/**
	 * Null removes the variable rather than storing a null entry.
	 */
	@Override
	@ScriptAllowed
	public void setVariables(String strKey, Object variable){
		if (variable == null) {
			if (m_lstVariables.containsKey(strKey))
				m_lstVariables.remove(strKey);
		}else {
			m_lstVariables.put(strKey, variable);
		}
	}

	/**
	 * Keeps the unsorted list as the snapshot the first time, so an empty doSearch restores the
	 * original order; the sort defaults to the collection's sort.
	 */
	@ScriptAllowed
	public void doSort(Object... args) {
		Utils.CheckIncorrectParamRange("DoSort", args, 0, 1);
		String strSort = StringUtils.SafeToString(args, 0, m_strSort);

		if (m_lstCopyList == null)
			m_lstCopyList = new Vector<>(m_lstOrderedList);

		m_lstOrderedList = CollectionHelpers.sortCollection(m_lstOrderedList, strSort);
	}

	@ScriptAllowed
	public void createSearchIndex(String strProperty) throws Exception {
		createSearchIndex(getName(), new String[]{strProperty});
	}

	@ScriptAllowed
	public void createSearchIndex(String[] strProperties) throws Exception {
		createSearchIndex(getName(), strProperties);
	}

	/**
	 * Builds a virtual database named strDatabase from the listed properties of the loaded
	 * objects, so doSearch can query it later.
	 */
	@ScriptAllowed
	public void createSearchIndex(String strDatabase, String[] strProperties) throws Exception {
		CollectionHelpers.createVirtualDatabase(m_owner.currentContext(),
				m_owner.getApplicationName(),
				strDatabase,
				XoneDataCollection.this,
				strProperties,
				m_lstOrderedList, 1);
	}

	@ScriptAllowed
	public void createPersistData(String... strProperties) throws Exception{
		createPersistData(getName(), strProperties);
	}

	@ScriptAllowed
	public void createPersistData(String strDatabase, String... strProperties) throws Exception{
		CollectionHelpers.createVirtualDatabase(m_owner.currentContext(),
				m_owner.getApplicationName(),
				strDatabase,
				XoneDataCollection.this,
				strProperties,
				m_lstOrderedList, 0);
	}

	/**
	 * One argument searches the database named after the collection, two give the database then
	 * the text; returns 1.
	 */
	@NonNull
	private Object DoSearch(Object[] args) {
		CheckNullParameters("DoSearch", args);
		if(args.length==0 || args.length > 2) {
			String strMessage =
					m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
							"VBS Runtime Error. Incorrect number of parameters for '{0}'");
			strMessage = strMessage.replace("{0}", "DoSearch");
			throw new XoneGenericException(-91119, strMessage);
		}

		if(args.length == 1)
			doSearch(getName(), StringUtils.SafeToString(args[0]));
		if (args.length == 2)
			doSearch(StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args[1]));
		return 1;
	}

	@ScriptAllowed
	public void doSearch(String strSearch){
		doSearch(getName(), strSearch);
	}

	/**
	 * An empty search restores the snapshot when there is one. Otherwise the helper's results are
	 * positions in the snapshot; negative or out-of-range positions are skipped. Example: results
	 * 2, -1 and 9 over a 5-item snapshot leave only snapshot item 2 in the list.
	 */
	@ScriptAllowed
	public void doSearch(String strDatabase, String strSearch){

		// An empty search restores the unfiltered list
		if(TextUtils.isEmpty(strSearch) && m_lstCopyList != null) {
			m_lstOrderedList.clear();
			m_lstOrderedList = new Vector<>(m_lstCopyList);
			return;
		}

		List<Integer> values = CollectionHelpers.doSearch(m_owner.currentContext(),
				m_owner.getApplicationName(),
				strDatabase, strSearch);

		if (m_lstCopyList == null)
			m_lstCopyList = new Vector<>(m_lstOrderedList);

		m_lstOrderedList.clear();
		for(Integer value: values){
			if (value < 0)
				continue;

			if (value >= m_lstCopyList.size())
				continue;
			m_lstOrderedList.add(m_lstCopyList.get(value));
		}
	}

	public String getFixedObjectName() {
		return getConnection().FixObjectName(m_strObjectName);
	}

	public String getRowIdFieldName(){
		return getConnection().getRowIdFieldName();
	}

	/**
	 * Fills "##FILTER##", "##LINKFILTER##", "##ACCESS_STRING##" and "##ROWID##" with this
	 * collection's raw values, then lets the connection, its bit-operation rewrite and finally the
	 * owner application fill the rest; it returns as soon as no "##" is left. Filters substituted
	 * here are not developed or qualified.
	 */
	public String PrepareSqlString(String strCommand, boolean bEditCommand,
								   boolean bPreFiltered) throws Exception{
		if(StringUtils.IsEmptyString(strCommand))
			return strCommand;
		if (strCommand.indexOf(SQL_BLOCK_KEY) == -1)
			return strCommand;

		if(getConnection() == null)
			return strCommand;

		if(strCommand.indexOf(VIRTUAL_FILTER_KEY) != -1){
			strCommand = StringUtils.Replace(strCommand, VIRTUAL_FILTER_KEY,
					StringUtils.SafeToString(m_strFilter));
			if(strCommand.indexOf(SQL_BLOCK_KEY) == -1)
				return strCommand;
		}

		if(strCommand.indexOf(VIRTUAL_LINKFILTER_KEY) != -1){
			strCommand = StringUtils.Replace(strCommand, VIRTUAL_LINKFILTER_KEY,
					StringUtils.SafeToString(m_strLinkFilter));
			if(strCommand.indexOf(SQL_BLOCK_KEY) == -1)
				return strCommand;
		}

		if(strCommand.indexOf(VIRTUAL_ACCESSSTRING_KEY) != -1){
			strCommand = StringUtils.Replace(strCommand, VIRTUAL_ACCESSSTRING_KEY,
					StringUtils.SafeToString(GetAccessString()));
			if(strCommand.indexOf(SQL_BLOCK_KEY) == -1)
				return strCommand;
		}

		if(strCommand.indexOf(VIRTUAL_ROWID_KEY) != -1)
			strCommand = StringUtils.Replace(strCommand, VIRTUAL_ROWID_KEY,
					StringUtils.SafeToString(GenerateRowId()));

		XoneConnectionData connection = getConnection();
		strCommand = connection.PrepareSqlString(strCommand, bEditCommand,
				bPreFiltered);

		if(strCommand.indexOf(VIRTUAL_BIT_KEY) != -1)
			strCommand = connection.ReplaceCustomOper(this, strCommand, VIRTUAL_BIT_KEY);

		if(strCommand.contains(SQL_BLOCK_KEY))
			strCommand = m_owner.PrepareSqlString(strCommand);

		return strCommand;
	}

	@Override
	public boolean StartBrowse() throws Exception{
		return StartBrowse(false);
	}

	/**
	 * Opens the collection's query and loads the first row as the current item; bCount also
	 * computes the browse length. Special collections run their "onprepare" action: without one,
	 * or when it returns false, they are prepared by the owner object and browsed in memory; when
	 * it returns true they fall through to the query path.
	 */
	public boolean StartBrowse(boolean bCount) throws Exception{
		if(!m_bIsSpecial){
			// Ending any previous browse closes its recordset before a new one is opened.
			EndBrowse();
		}else{
			if(!PrepareSpecialCollection()){
				if(m_pOwnerObject != null)
					m_pOwnerObject.PrepareSpecialCollection(this);

				m_nBrowseLength = m_lstOrderedList.size();
				m_nCurrentIndex = 0;

				return LoadCurrentItem();
			}
		}

		try{
			m_nCurrentRow = 0;
			ClearCurrentItem(true);

			String strRealSQL = getAccessString();
			// An empty access string means nothing to browse unless the connection accepts empty
			// queries.
			if((StringUtils.IsEmptyString(strRealSQL))){
				//Nothing to browse when the connection does not accept empty queries.
				if(!getConnection().acceptsEmptyQueries())
					return true;
			}

			String strAux = "";
			boolean bPreFilered = false;
			if(m_bParseSQL){

				if(m_bSingleObject)
					strAux = "SELECT * FROM " + strRealSQL + " rrss";
				else if(!m_bUseRaw)
					strAux = "SELECT * FROM (" + strRealSQL + ") rrss";

				// Only raw multi-table queries embed filters into existing conditions, so only
				// they need the prefiltered flag.
				if(m_bUseRaw && !m_bSingleObject){
					bPreFilered = IsSqlPrefiltered();
				}

				if(!m_bUseRaw)
					strRealSQL = strAux + ApplyFilters(true);
				else
					strRealSQL = EmbedFilters(null);
			}

			String strOrdBy = PrepareSort(m_strSort);
			if(!StringUtils.IsEmptyString(strOrdBy)){
				strOrdBy = " ORDER BY " + strOrdBy;
				strRealSQL += strOrdBy;
			}

			strRealSQL = PrepareSqlString(strRealSQL, false, bPreFilered);
			// The owner object fills placeholders the collection could not, such as its own field
			// values.
			if(m_pOwnerObject != null && strRealSQL.contains(SQL_BLOCK_KEY))
				strRealSQL = m_pOwnerObject.PrepareSqlString(strRealSQL);
			strRealSQL = EvaluateAllMacros(strRealSQL, true);
			if(m_bDebug){
				String strMsg;
				strMsg = "\r\n" + strRealSQL + "\r\n";
				m_owner.WriteConsoleString(strMsg);
			}

			if(getIsDebugging() || getOwnerApp().isDebugMode())
				Utils.DebugLog("XoneDatabase.log", "StartBrowse: " + strRealSQL);

			m_rs = getConnection().CreateRecordset(strRealSQL);
			if (m_rs == null) {
				strAux = m_messages.GetMessage("SYS_MSG_COLL_COLLCONNOPENERR",
						"Error opening connection in collection '{0}'");
				strAux = strAux.replace("{0}", m_strName);
				throw new XoneGenericException(-1900, strAux);
			}

			// Counting needs a separate query, so it runs only when asked and the recordset is not
			// empty; otherwise the length is -1.
			if (!bCount || m_rs.EOF())
				m_nBrowseLength = -1;
			else
				m_nBrowseLength = GetRowCount();

			// No first row leaves the browse closed and reports false.
			if (!MoveFirst()) {
				m_rs.close();
				m_rs = null;
				return false;
			}

			// The owner tracks open browses; MovePtr and EndBrowse remove the entry when the
			// browse ends.
			m_owner.AddOpenColl(this);
		}catch(XoneGenericException ex){
			EndBrowse();
			throw ex;
		}catch(Exception ex){
			ex.printStackTrace();
			EndBrowse();

			String strAux =
					m_messages.GetMessage("SYS_MSG_GENERALFAIL",
							"{0} failed. ");
			strAux = strAux.replace("{0}", "CXoneDataCollection::StartBrowse");
			String strRealMsg = ex.getMessage();
			if(strRealMsg != null)
				strAux = strAux.concat(strRealMsg);

			throw new XoneGenericException(-1008, ex, strAux);
		}

		return true;
	}

	/**
	 * Special collections browse by list index; others move the recordset through MovePtr.
	 */
	@Override
	public boolean MoveFirst() throws Exception{
		m_nBrowseOrder = 1;

		if(m_bIsSpecial){
			m_nCurrentIndex = 0;
			return LoadCurrentItem();
		}

		// 1 = first
		return MovePtr(1);
	}

	@Override
	public boolean MoveNext() throws Exception{
		// Past the last special item the index becomes -1, which LoadCurrentItem turns into a null
		// current item.
		m_nBrowseOrder++;

		if(m_bIsSpecial){
			m_nCurrentIndex++;
			if(m_nCurrentIndex >= m_nBrowseLength)
				m_nCurrentIndex = -1;
			return LoadCurrentItem();
		}

		// 3 = next
		return MovePtr(3);
	}

	@Override
	public boolean MoveLast() throws Exception{
		// Special collections jump to the last index, or 0 when empty.
		m_nBrowseOrder = -1;

		if(m_bIsSpecial){
			m_nCurrentIndex = (m_nBrowseLength > 0)? m_nBrowseLength-1: 0;
			return LoadCurrentItem();
		}

		// 2 = last
		return MovePtr(2);
	}

	/**
	 * The browse order never drops below 1, so MAP_SYS_ORDER stays at least 0.
	 */
	public boolean MovePrevious() throws Exception{
		m_nBrowseOrder--;
		if(m_nBrowseOrder < 1)
			m_nBrowseOrder = 1;

		if(m_bIsSpecial){
			m_nCurrentIndex = (m_nCurrentIndex > 0)? m_nCurrentIndex-1: m_nCurrentIndex;
			return LoadCurrentItem();
		}

		// 4 = previous
		return MovePtr(4);
	}

	public boolean getObjectLoadAll(){
		return m_bObjLoadAll;
	}

	public String getMemberProgID(){
		return m_strProgId;
	}

	public void setMemberProgID(String strProgID){
		m_strProgId = strProgID;
	}

	public String MapField(String strFieldName){
		return MapField(strFieldName, false);
	}

	/**
	 * Translates the name through the field mappings and quotes it only when asked and it contains
	 * a space.
	 */
	public String MapField(String strFieldName, boolean bQuote){
		if(StringUtils.IsEmptyString(strFieldName))
			return strFieldName;

		if(m_lstFieldMappings.containsKey(strFieldName))
			strFieldName=m_lstFieldMappings.get(strFieldName);

		if(strFieldName.indexOf(' ') != -1 && bQuote)
			strFieldName = getConnection().QuoteFieldName(strFieldName);
		return strFieldName;
	}

	
	// nPos: 1 = first, 2 = last, 3 = next, 4 = previous
	private boolean MovePtr(int nPos) {
		boolean bReturn = false;
		boolean bRewind = false;
		try{
			if(m_rs!=null){
				boolean bOk = true;
				switch(nPos){
				case 1:
					bOk = m_rs.next();
					m_nCurrentRow = 0;
					if(m_bHasTopRow && m_pTopRowItem!=null) m_pTopRowItem = null;
					break;
				case 4:
					m_nCurrentRow--;
					if(m_nCurrentRow<0) m_nCurrentRow = 0;
					break;
				case 3:
					bOk = false;
					if (m_nMaxRows > 0) {
						if (m_nCurrentRow < m_nMaxRows) {
							m_nCurrentRow++;
							bOk = m_rs.next();
						}
					} else {
						bOk = m_rs.next();
					}
					if(!bOk){
						m_rs.close();
						m_rs = null;
						m_owner.RemoveOpenColl(this);
					}
					break;
				case 2:
					if (m_nMaxRows > 0) {
						m_nCurrentRow = m_nMaxRows-1;
					}
					break;
				}
				bReturn = LoadCurrentItem();
			} else {
				bReturn = false;
				bRewind = true;
			}
			if (bRewind) {
				ClearCurrentItem(true);
			}
		}catch(Exception e){
			EndBrowse();
			String strTmp = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ");
			strTmp = strTmp.replace("{0}", "CXoneDataCollection::MovePtr");
			String strError = e.getMessage();
			if (TextUtils.isEmpty(strError)) {
				e.printStackTrace();
			} else {
				strTmp += strError;
			}
			throw new XoneGenericException(-1010, e, strTmp);
		}
		return bReturn;
	}
	
	/**
	 * Positions the open recordset at nRow; when the move fails the browse closes and true is
	 * returned with no current item.
	 */
	@Override
	public boolean MoveTo(int nRow) throws Exception{
		boolean bReturn = true;
		ClearCurrentItem(true);
		if(m_rs!=null){
			if(!m_rs.moveTo(nRow)){
				m_rs.close();
				m_rs = null;
				return true;
			} else m_nBrowseOrder = nRow;
		}
		
		if(m_nBrowseOrder >= nRow){
			bReturn = LoadCurrentItem();
		}
		return bReturn;
	}
	/**
	 * Counts the query's rows in one of three shapes: a single table counts its key; non-raw or
	 * GROUP BY queries wrap the access string plus filters, rewritten from WHERE to HAVING, in
	 * "SELECT COUNT(key) AS N FROM (...) rrss"; raw queries replace a copy's select list with the
	 * count and embed filters. The result is capped at m_nMaxRows and is -1 when the access string
	 * cannot be parsed.
	 */
	private long GetRowCount(){
		long nLength = -1;
		ResultSet rs = null;
		try{
			String strAccess = getAccessString();
			// A special collection without a query is counted in memory.
			if (StringUtils.IsEmptyString(strAccess) && m_bIsSpecial) {
				nLength = getCount();
				return nLength;
			}
			String strSql = "";
			boolean bParse = false;
			if (m_bSingleObject) {
				strSql = "SELECT COUNT("+m_strPk+") AS N FROM "+strAccess+" rrss ";
			} else {
				if (!m_bUseRaw || 
					strAccess.toLowerCase().indexOf("group by") != -1
				) {
					String strRows = strAccess + " " + StringUtils.Replace(ApplyFilters(true), " WHERE "," HAVING ");
					strSql = "SELECT COUNT("+m_strPk+") AS N FROM (" + strRows + ") rrss";
					bParse = true;
				} else {
					if (m_parsedAccessString == null) {
						if (!ParseAccessString()) return -1;
					}
					SqlParser qq = new SqlParser(m_parsedAccessString);
					qq.CopyData(m_parsedAccessString);
					if (!qq.getIsUnionQuery()) {
						String strRows = "COUNT("+QualifyField(m_strPk)+")";
						qq.getQueryFields().removeAllElements();
						qq.AddField(strRows,"N");
						strSql = EmbedFilters(qq, null);
					} else {
						SqlParser q;
						String strRows;
						// Each union branch gets its own qualified count column, so the query
						// returns one row per branch.
						for(int iQuery = 0; iQuery < qq.getUnionQueries().size(); iQuery++) {
							q = qq.getUnionQueries().elementAt(iQuery);
							strRows = "COUNT("+QualifyField(m_strPk,q)+")";
							q.getQueryFields().removeAllElements();
							q.AddField(strRows,"N");
						}
						strSql = EmbedFilters(qq, null);
					}	
				}
			}
			strSql = getConnection().PrepareSqlString(strSql, false, bParse);
			strSql = EvaluateAllMacros(strSql, true).replace('\t',' ').
			replace('\r', ' ').replace('\n', ' ');
			if (m_bDebug){
				String strConsole = "\r\n" + strSql + "\r\n";
				m_owner.WriteConsoleString(strConsole);
			}
			if (getIsDebugging() || getOwnerApp().isDebugMode()) {
				Utils.DebugLog("XoneDatabase.log","GetRowCount: " + strSql);
			}

			rs = getConnection().CreateRecordset(strSql);
			
			if(rs==null){
				String strTmp = m_messages.GetMessage("SYS_MSG_COLL_GETROWCOUNTFAIL","{0} failed. Row count query failed.");
				strTmp = strTmp.replace("{0}", "CXoneDataCollection::GetRowCount");
				throw new XoneGenericException(-2000, strTmp);
			}
			nLength = 0;
			// Summing N adds up the branches of a union; a plain query has one row.
			while(rs.next()){
				nLength += DataUtils.RsReadLong(rs, "N"); 
				if (m_nMaxRows > 0 && nLength > m_nMaxRows) {
					nLength = m_nMaxRows;
					break;
				}
			}
			rs.close();
	  	  	
		}catch(XoneGenericException gex){
			if (rs != null) try{rs.close();}catch(SQLException ex1){}
			throw gex;
		}catch(Exception e){
			if (rs != null) try{rs.close();}catch(SQLException ex1){}
			String strError = e.getMessage();
			String strTmp = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ");
			strTmp = strTmp.replace("{0}", "CXoneDataCollection::GetRowCount");
			if (!TextUtils.isEmpty(strError)) {
				strTmp += strError;
			} 
			throw new XoneGenericException(-87878, e, strTmp);
		}
		return nLength;
	}
	private void ClearCurrentItem(boolean bResetPointer) 
	{
		ClearCurrentItem(bResetPointer, false);
	}
	
	/**
	 * Throws -1900 when no connection can be found; otherwise cancels running connection work,
	 * clears a special collection's list, or closes and unregisters the open recordset. Always
	 * returns true or throws -1009.
	 */
	@Override
	public boolean EndBrowse()	
	{
		try{
			if (getConnection() == null) {
				String strTmp = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ");
				strTmp = strTmp.replace("{0}", "CXoneDataCollection::GetConnection");
				strTmp += "Cannot find connection "+getConnectionName();
				throw new XoneGenericException(-1900, strTmp);
			}
			getConnection().cancelProcesses(0);
			if (m_bIsSpecial) {
				ClearCollection();
				return true;
			}
			ClearCurrentItem(true);
			if(m_rs!=null){
				m_rs.close();
				m_rs = null;
			}

			m_owner.RemoveOpenColl(this);
		}catch(Exception e){
			String strTmp = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ");
			strTmp = strTmp.replace("{0}", "CXoneDataCollection::EndBrowse");
			String strError = e.getMessage();
			if (!TextUtils.isEmpty(strError)) {
				strTmp = strTmp.concat(strError);
			}
			throw new XoneGenericException(-1009, e, strTmp);
		}
		return true;
	}
	
	/**
	 * A locked collection keeps its objects and still reports success.
	 */
	@Override
	public boolean Clear() 
	{
		if (m_bLocked) return true;
		return ClearCollection();
	}
	
	/**
	 * Replaces the contents with every row of the collection's query, built the same way
	 * StartBrowse builds it, and sets Full on success. Locked collections are left unchanged;
	 * special collections run their "onprepare" action and are marked full. Row objects are
	 * created as not new and loaded one by one.
	 */
	@Override
	public boolean LoadAll() throws Exception
	{
		if (m_bLocked) {
			return true;
		}
		if (m_bIsSpecial) {
			/* If collection has no matter to deal with objects, assume positional object
			 * has already been assigned
			 */
    		boolean bReturn = PrepareSpecialCollection();
     		m_bFull = true;
	    	return bReturn;
	    }
		String strSql;
    	ResultSet rsTmp = null;
    	try{
        	m_bFull = false;
	        ClearCollection();
	        // An owner without a key cannot have linked rows yet, so the empty collection is the
	        // result.
	        if (m_bCheckOwner && m_pOwnerObject != null) {
	        	String strVal = m_pOwnerObject.GetObjectIdString(true);
	        	if (strVal.equals("NULL")) return true;
	        }
	        String strAccess = getAccessString();
		    if (StringUtils.IsEmptyString(strAccess) && !getConnection().acceptsEmptyQueries() ) return true;
	        strSql = "";
	    	boolean bEngine = false;
			if (m_bParseSQL) { 
				if (m_bSingleObject) {
					strSql = "SELECT * FROM " + strAccess + " rrss";
				} else if (!m_bUseRaw) {
					strSql = "SELECT * FROM (" + strAccess + ") rrss";
				}
		    	// Prefiltered only for raw queries over more than one table, as in StartBrowse.
		    	bEngine = (m_bUseRaw) ? (m_bSingleObject) ? false : IsSqlPrefiltered() : false; 
		    	if (!m_bUseRaw) {
		    		strSql += ApplyFilters(true);
		    	} else {
		    		strSql = EmbedFilters(null);
		    	}
			} else {
				strSql = strAccess;
			}
			String strOrder = PrepareSort(m_strSort);
			if (!StringUtils.IsEmptyString(strOrder)) {
				strOrder = " ORDER BY " + strOrder;
				strSql = strSql + strOrder;
			}
			strSql = PrepareSqlString(strSql, false, bEngine);
			strSql = ((m_pOwnerObject != null) ? m_pOwnerObject.PrepareSqlString(strSql) : strSql);
			strSql = EvaluateAllMacros(strSql, true);
			if (m_bDebug){
				String strConsole = "\r\n" + strSql + "\r\n";
				m_owner.WriteConsoleString(strConsole);
			}
			if (getIsDebugging() || getOwnerApp().isDebugMode()) {
				Utils.DebugLog("XoneDatabase.log","LoadAll: " + strSql);
			}

			getConnection().cancelProcesses(0);
			rsTmp = getConnection().CreateRecordset(strSql);
			if(rsTmp==null){
				String strTmp = m_messages.GetMessage("SYS_MSG_DATASRCFAIL","{0} failed. Cannot open data source.");
				strTmp = strTmp.replace("{0}", "CXoneDataCollection::LoadAll");
				throw new XoneGenericException(-2999, strTmp);
			}
			long nOrder = 1;
			while(rsTmp.next()){
		    	XoneDataObject pNewObj = CreateObject(false);
		        
			    if (pNewObj != null) {
			        // Order is set before loading so each object knows its 0-based position.
			        pNewObj.SetPropertyValue("MAP_SYS_ORDER",nOrder-1);
				    if (!pNewObj.Load(rsTmp)) {
						String strTmp = m_messages.GetMessage("SYS_MSG_COLL_LOADALLFAIL_03","{0} failed. Call to XoneDataObject::Load failed.");
						strTmp = strTmp.replace("{0}", "CXoneDataCollection::LoadAll");
						throw new XoneGenericException(-10051, strTmp);
	        		}
		        } else {
					String strTmp = m_messages.GetMessage("SYS_MSG_COLL_LOADALLFAIL_02","{0} cannot create a new object. CreateObject failed.");
					strTmp = strTmp.replace("{0}", "CXoneDataCollection::LoadAll");
					throw new XoneGenericException(-1005, strTmp);
		        }
				pNewObj.GetObjectIdString();	
				AddItem(pNewObj);
				nOrder++;
			}
			rsTmp.close();
			m_bFull = true;
	    }
		catch(XoneGenericException xne){
			if(rsTmp!=null) try{ rsTmp.close(); }catch(SQLException e2){}
			throw xne;
		}
	    catch(Exception e){
	    	if(rsTmp!=null) try{ rsTmp.close(); }catch(SQLException e2){}
			throw new XoneGenericException(-1006, e);
		}
	    return true;
	}	
	
	/**
	 * Finds the first row matching the filter combined with the collection's filters, e.g. filter
	 * "NAME='A'" with link filter "X=1" searches "NAME='A' AND ((X=1))". Empty filters return
	 * null; any error is wrapped as -1002.
	 */
	public XoneDataObject FindObject(String strFilter) throws XoneGenericException{
		try{
            getOwnerApp().ClearError();
            if (StringUtils.IsEmptyString(strFilter)) return null;
			String strCondition = ApplyFilters(false);
			String strWhere = strCondition;
			if (!StringUtils.IsEmptyString(strCondition))
				strWhere = " AND (" + strCondition + ")";
			strWhere = PrepareFilter(strFilter) + strWhere;
			String strSql = "";
	        if (m_bSingleObject) {
	        	strSql = "SELECT * FROM " + getAccessString() + " rrss WHERE " + strWhere;
	        } else {
		        if (!m_bUseRaw) {
			    	strSql = "SELECT * FROM (" + getAccessString() + ") rrss" + " WHERE " + strWhere;
		        } else {
		        	strSql = EmbedFilters(strWhere);
		        }
	        }
			boolean bEngine = IsSqlPrefiltered();

			return LookupObject(strSql,null,bEngine);
		}catch(Exception e){
			String strError = e.getMessage();
			String strTmp = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ");
			strTmp = strTmp.replace("{0}", "CXoneDataCollection::FindObject");
			if (!StringUtils.IsEmptyString(strError)) {
				strTmp += strError;
			}
			throw new XoneGenericException(-1002, e, strTmp);
		}
	}

	/**
	 * A key not found returns true. Non-special objects are deleted from the database with the
	 * collection's rules flag and then removed; a failed delete leaves the item and returns false.
	 */
	@Override
	public boolean DeleteItem(String strObjectId) throws Exception
	{
        XoneDataObject pObj = get(strObjectId);
        if (pObj != null){
        	pObj.setFollowRules(m_bFollowRules);
        	if (!m_bIsSpecial && !pObj.DeleteObject()) return false;
 			RemoveItem(strObjectId);
        }
	    return true;
	}
	
	/**
	 * Out-of-range indexes return true; a failed database delete keeps the item and returns false.
	 */
	@Override
	public boolean DeleteItem(int nIndex) throws Exception
	{
		XoneDataObject pObj = null;
        if (nIndex >= 0 && nIndex < m_lstOrderedList.size()) {
        	pObj = m_lstOrderedList.elementAt(nIndex);
        	if (!m_bIsSpecial) {
	        	pObj.setFollowRules(m_bFollowRules);
	        	if (!pObj.DeleteObject()) return false;
        	}
	        return RemoveItem(nIndex);
        }
		return true;
	}
	
	/**
	 * Removes only from the lists, not the database, and clears Full; out-of-range indexes do
	 * nothing but still return true.
	 */
	@Override
	public boolean RemoveItem(int nIndex) throws Exception{
		if (m_lstCopyList != null) {
			m_lstCopyList.removeAllElements();
			m_lstCopyList = null;
		}
		if (nIndex >= 0 && nIndex < m_lstOrderedList.size()) {
			XoneDataObject pObj = m_lstOrderedList.elementAt(nIndex);
			m_lstOrderedList.removeElement(pObj);
			String  strIdObj = pObj.GetObjectIdString();
			if (!TextUtils.isEmpty(strIdObj) && m_lstObjectList.containsKey(strIdObj)) {
				m_lstObjectList.remove(strIdObj);
			}
		}
		if (m_bIsSpecial) {
			m_nBrowseLength = m_lstOrderedList.size();
		}
		m_bFull = false;
		return true;
	}
	
	/**
	 * Removes by key from the key map, ordered list and LRU list; a key not in the map removes
	 * nothing.
	 */
	@Override
	public boolean RemoveItem(String strObjectId)
	{
		XoneDataObject pObj = null;
		if (m_lstCopyList != null) {
			m_lstCopyList.removeAllElements();
			m_lstCopyList = null;
		}
			if (m_lstObjectList.containsKey(strObjectId)) {
				pObj = m_lstObjectList.get(strObjectId);
				m_lstObjectList.remove(strObjectId);
			}
			if (pObj != null) {
				m_lstOrderedList.removeElement(pObj);
				m_lstObjectLru.removeElement(pObj);
			}
			if (m_bIsSpecial) {
				m_nBrowseLength = m_lstOrderedList.size();
			}
		m_bFull = false;
		return true;
	}
	
	/**
	 * Creates a second collection on the same definition with the same sort, filter, macros and
	 * variables, but no objects; returns null when Load fails.
	 */
	@Override
	public XoneDataCollection CreateClone() throws Exception
	{
	    XoneDataCollection pNew = new XoneDataCollection(this, "", m_nVersionXml);
	    if(!pNew.Load()) return null;
	    pNew.setSort(m_strSort);
	    pNew.setFilter(m_strFilter);
	    CopyMacros(pNew);
	    CopyVariables(pNew);
	    return pNew;
	}
	
	private void CopyVariables(XoneDataCollection pTrg){
		Enumeration<String> keys = m_lstVariables.keys();
		String strKey = null;
		while(keys.hasMoreElements()){
			strKey = keys.nextElement();
			pTrg.setVariables(strKey, m_lstVariables.get(strKey));
		}
	}
	public void CopyMacros(XoneDataCollection pTrg)
	{
		Enumeration<String> keys = m_lstMacros.keys();
		String strKey = null;
		while(keys.hasMoreElements()){
			strKey = keys.nextElement();
			pTrg.setMacro(strKey, (String) m_lstMacros.get(strKey));
		}
	}
	/**
	 * Clones each origin object (loaded or not, per bLoaded) into this collection after clearing
	 * it; a locked collection is not cleared first.
	 */
	public boolean CopyContents(boolean bLoaded, XoneDataCollection pOrigin) throws XoneGenericException {
		try {
	    	Clear();
	    	XoneDataObject pNewObj;
	        for(int i=0;i<pOrigin.getCount();i++) {
	        	pNewObj = pOrigin.get(i).Clone(bLoaded);
	            if (pNewObj != null) {
	            	pNewObj.setOwnerCollection(this);
	                if (!AddItem(pNewObj)) {
	                	return false;
	                }
	            }
	        }
		}catch(Exception e) {
			String strError = e.getMessage();
			String strTmp = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ");
			strTmp = strTmp.replace("{0}", "CXoneDataCollection::CopyContents");
			if (!TextUtils.isEmpty(strError)) {
				strTmp += strError;
			}
			throw new XoneGenericException(-1011, e, strTmp);
		}
	    return true;
	}
	
	/**
	 * Returns the name of the group at that position, using inherited groups when none are
	 * declared here; past the end returns null.
	 */
	@Override
	public String Group(int nIndex){
		IXmlNodeList lstGroups = GetNodeList("group");
		IXmlNode pNode = null;
		if (nIndex < lstGroups.count()) pNode = lstGroups.get(nIndex);
		if (pNode != null) return XmlUtils.GetNodeAttr(pNode, "name");
		return null;
  	}
	/**
	 * Empty or "true" gives "1", "false" gives "0", and any other value, such as a formula, is
	 * returned as written.
	 */
	@Override
	public String PropVisibility(String strPropName) throws Exception{
		String strVis = FieldPropertyValue(strPropName, "visible");
		if (StringUtils.IsEmptyString(strVis) || strVis.equals("true")) return "1";
		if (strVis.equals("false")) return "0";
      	return strVis;
  	}
	@Override
	public String PropertyName(int nIndex) throws Exception
	{
		// Indexes below the offset belong to the parent. Example: offset 10 and index 12 read own
		// property 2; the offset is only set once getPropertyCount has run.
		if (nIndex < m_nPropIdxOffset) {
			if(getParentCollection() != null){
				return getParentCollection().PropertyName(nIndex);
			}
		} else {
			synchronized(m_locker) {
				if (m_lstProperties.count() == 0 && !m_bPropsCollected)
					CollectCollProperties(); 
			}
			IXmlNode pProp = m_lstProperties.get(nIndex-m_nPropIdxOffset);
			if (pProp != null) {
			    return XmlUtils.GetNodeAttr(pProp, "name");
			}
		}
      	return null;
  	}
	/**
	 * Counts own props with that attribute value, excluding redefinitions, and adds the parent's
	 * count.
	 */
	@Override
	public int FieldPropValueCount(String strPropName, String strValueName) throws Exception
	{
    	int nCount = 0;
    	IXmlNodeList lstValues = GetNodeList("prop", strPropName, strValueName, true);
    	IXmlNode pNode;
    	String strRedef;
    	for(int i=0;i<lstValues.count();i++) {
    		pNode = lstValues.get(i);
    		strRedef = XmlUtils.GetNodeAttr(pNode, "redef");
    		if(StringUtils.IsEmptyString(strRedef)) nCount++;
    	}
		if(getParentCollection()!=null) nCount += getParentCollection().FieldPropValueCount(strPropName, strValueName);
      	return nCount;
  	}

	/**
	 * The key field's type always follows the collection's key type, "N" or "T"; properties
	 * without a type are "T".
	 */
	@Override
	public String PropType(String strPropName) throws Exception
	{
      	String strType = FieldPropertyValue(strPropName, "type");
      	if (strPropName.equals(m_strPk)) {
      		strType = (!m_bStringPk) ? "N" : "T";
      	}
      	return StringUtils.IsEmptyString(strType) ? "T" : strType;
	}
	
	/**
	 * Names starting with "MAP_" and longer than the prefix, or properties with a "linkedto"
	 * attribute, count as mapped.
	 */
	public boolean IsMappedField(String strPropName){
		if (StringUtils.IsEmptyString(strPropName)) return false;
		// Mapped fields are recognised by their prefix
		if (strPropName.length() > 4 && strPropName.startsWith("MAP_")) return true;
      	String strLinkedTo = null;
      	try{strLinkedTo = FieldPropertyValue(strPropName, "linkedto");}catch(Exception ex1){}
		return !StringUtils.IsEmptyString(strLinkedTo);
	}

    /**
     * Ends any browse, deletes each loaded object from the database, then clears; a failed delete
     * stops and leaves the list as it was.
     */
    public boolean DeleteAll() {
        if (!this.EndBrowse())
            return false;

        for (int i = 0; i < m_lstOrderedList.size(); i++) {
            if (!m_lstOrderedList.elementAt(i).DeleteObject())
                return false;
        }

        return this.Clear();
    }

    /**
     * Matches by equals on the ordered list; -1 when absent.
     */
    @Override
    public int ObjectIndex(IXoneObject p_obj) {
        if (!m_lstOrderedList.contains(p_obj)) return -1;
        for (int iObj = 0; iObj < m_lstOrderedList.size(); iObj++) {
            if (m_lstOrderedList.elementAt(iObj).equals(p_obj)) return iObj;
        }

        return -1;
    }

    @ScriptAllowed
    public int getObjectIndex(IXoneObject p_obj) {
        return this.ObjectIndex(p_obj);
    }

    /**
     * Deletes every row of the collection's query, not just loaded objects: each row's key is
     * passed to DeleteItem, which finds or loads the object and deletes it. Special collections
     * return true at once. The first failed delete ends the browse and returns false.
     */
    public boolean BrowseDeleteAll() {
        try {
            if (m_bIsSpecial) return true;

            if (!this.StartBrowse()) {
                return false;
            }
            this.ClearCurrentItem(true);
            if (!m_rs.EOF()) {
                do {
                    if (!this.DeleteItem(m_rs.getString(this.getIdFieldName()))) {
                        this.EndBrowse();
                        // The flag is reset to true here, as on the success path and in both
                        // exception handlers, so BrowseDeleteWithNoRules disables rules for a
                        // single call.
                        m_bFollowRules = true;
                        return false;
                    }
                } while (m_rs.next());
            }
            this.EndBrowse();
            m_bFollowRules = true;
            return true;
        }
        catch (XoneGenericException e) { //Atrapamos las excepciones xone para que no se pierdan. Es decir que si transcende tal y como vino.
            m_bFollowRules = true;
            if (m_rs != null) {
                try {
                    m_rs.close();
                } catch (SQLException ex) {  }
                m_rs = null;
            }
            throw e;
        }
        catch (Exception ex) {
            m_bFollowRules = true;
            if (m_rs != null) {
                try {
                    m_rs.close();
                } catch (SQLException e) { }
                m_rs = null;
            }
            String strSqlError = ex.getMessage();

            String strError = m_messages.GetMessage("SYS_MSG_GENERALFAIL",  "{0} failed. ").replace("{0}", "CXoneDataCollection::BrowseDeleteAll");
            if (!TextUtils.isEmpty(strSqlError))
                strError = strError + strSqlError;

            throw new XoneGenericException(-10678, ex, strError);
        }
    }

    public boolean BrowseDeleteWithNoRules() {
        m_bFollowRules = false;
        return this.BrowseDeleteAll();
    }

    @Override
    public <T> T ExecuteAction(String p_strActionName) throws Exception {
        return this.ExecuteCollAction("coll-actions", p_strActionName);
    }

    @Override
    public <T> T ExecuteCollAction(String p_strNode, String p_strActionName) throws Exception {
        return this.ExecuteCollAction(p_strNode, p_strActionName, null);
    }

    /**
     * Runs the named action under the given node, or its first action when no name is given; only
     * "runscript" actions, the default type, are executed, and anything else returns null.
     */
    @Override
    public <T> T ExecuteCollAction(String p_strNode, String p_strActionName, Object[] p_arrParams) throws Exception {
        if (StringUtils.IsEmptyString(p_strNode))
            return null;

        IXmlNode xmlNode = this.GetNode(p_strNode);
        if (xmlNode == null) {
            if (m_bDebug) System.out.println("Colección '" + this.getName() + "' ExecuteCollAction no encuentra el nodo '" + p_strNode +"'");
            return null;
        }

        IXmlNode xmlAction;
        if (!StringUtils.IsEmptyString(p_strActionName))
            xmlAction = xmlNode.SelectSingleNode("action", "name", p_strActionName);
        else
            xmlAction = xmlNode.SelectSingleNode("action");

        if (xmlAction != null) {
            String strType = XmlUtils.GetNodeAttr(xmlAction, "type");
            if (StringUtils.IsEmptyString(strType))
                strType = "runscript";

            if (strType.equals("runscript"))
                return DoRunScript(xmlAction, p_arrParams);
        } else {
            if (m_bDebug){
                String strActionName = (StringUtils.IsEmptyString(p_strActionName)) ? "" : p_strActionName;
                System.out.println("Colección '" + this.getName() +"' ExecuteCollAction no encuentra el nodo action[name='" + strActionName  +"']");
            }
        }

        return null;
    }

    /**
     * Loads the action's includes, vbscript ones into this call's local context, binds pArgs to
     * the action's declared arguments, then runs the first script found. A script element with a
     * name refers to a script defined at collection level.
     */
    private <T> T DoRunScript(IXmlNode xmlNode, Object[] pArgs) throws Exception {
        ScriptContext pCtx = new ScriptContext(this);
        IXmlNodeList xmlIncludes = xmlNode.SelectNodes("include");

        for (int iCount = 0; iCount < xmlIncludes.count(); iCount++) {
            IXmlNode xmlInclude = xmlIncludes.get(iCount);
            String strIncludeFile = xmlInclude.getAttrValue("file");
            String strIncLang = StringUtils.SafeToString(xmlInclude.getAttrValue("language"), "vbscript").toLowerCase();
            String strIncEncoding = xmlInclude.getAttrValue("encoding");
            boolean bIncDelay = StringUtils.ParseBoolValue(xmlInclude.getAttrValue("delay-compilation"), false);
            boolean bIncCompile = StringUtils.ParseBoolValue(xmlInclude.getAttrValue("compile"), true);

            if (!StringUtils.IsEmptyString(strIncludeFile)) {
                if (strIncLang.equals("javascript")) {
                    m_owner.LoadJavascriptIncludeFile(strIncludeFile, strIncEncoding, bIncDelay, bIncCompile, new ScriptContext(this));
                } else {
                    VbsScript oScript = this.getOwnerApp().LoadIncludeFile(strIncludeFile, null, "vbscript", strIncEncoding);
                    if (oScript == null) throw new XoneScriptFailedException(-1, "Script execution failed in LoadIncludeFile(), file name " + strIncludeFile);
                    pCtx.getLocalIncludes().addElement(oScript);
                }
            }
        }

        if (pArgs != null)
            pCtx.ExtractArguments(xmlNode, pArgs);

        IXmlNodeList xmlList = xmlNode.SelectNodes("script");
        for (int iCount = 0; iCount < xmlList.count(); iCount++) {
            IXmlNode xmlAux = xmlList.get(iCount);

            String strScriptName = XmlUtils.GetNodeAttr(xmlAux, "name");
            if (!StringUtils.IsEmptyString(strScriptName)) {
                xmlAux = this.m_xmlNode.SelectSingleNode("script", "name", strScriptName);
            }

            if (xmlAux == null) continue;

            String strScriptLang = XmlUtils.GetNodeAttr(xmlAux, "language");
            if (StringUtils.IsEmptyString(strScriptLang))
                strScriptLang = this.getOwnerApp().m_strDefaultLanguage;

            String strScript = xmlAux.getText();
            String strFunctionName = ScriptDebuggerUtils.GenerateFunctionName(xmlNode);
            // Returning inside the loop means only the first resolvable script runs.
            return m_owner.RunScript(strFunctionName, strScriptLang, strScript, pCtx);
        }

        return null;
    }

    @Override
    public <T> T ExecuteCollAction(String p_strActionName) throws Exception {
        return this.ExecuteCollAction(p_strActionName, null);
    }

    public void Lock() {
        m_bLocked = true;
    }

    public void Unlock() {
        m_bLocked = false;
    }

    /**
     * With p_bExecuteObj the whole collection is loaded and the node runs on each object;
     * otherwise rows are browsed one at a time. The first failure stops with false.
     */
    public boolean ExecuteNode(String p_strNode, boolean p_bExecuteObj) throws Exception {
        if (StringUtils.IsEmptyString(p_strNode))
            throw new XoneGenericException(-7788, m_messages.GetMessage("SYS_MSG_COLL_EXECUTENODEFAIL",
                    "CXoneDataCollection::ExecuteNode failed. Missing node name."));

        if (p_bExecuteObj) {
            if (!this.LoadAll())
                return false;

            int iCount = (int) this.getCount();
            if (iCount == 0) return true;

            for (int iElement = 0; iElement < iCount; iElement++) {
                if (!this.get(iElement).ExecuteNode(p_strNode))
                    return false;
            }

            return true;
        } else {
            if (!this.StartBrowse())
                return false;
            while (this.getCurrentItem() != null) {
                if (!this.getCurrentItem().ExecuteNode(p_strNode)) {
                    return false;
                }
                if (!this.MoveNext()) {
                    this.EndBrowse();
                    return false;
                }
            }

            return this.EndBrowse();
        }
    }

    public String PrepareFilter(String p_strFilter) throws Exception {
        return this.PrepareFilter(p_strFilter, null);
    }

    // Qualifies the field names of a raw filter, leaving quoted text and reserved words as they are
    public String PrepareFilter(String p_strFilter, SqlParser p_parser) throws Exception {
        StringBuilder s = new StringBuilder();
        StringBuilder strClosing = new StringBuilder();
        if (StringUtils.IsEmptyString(p_strFilter)) return p_strFilter;

        if (!m_bUseRaw) return p_strFilter;

        SqlParser parser = p_parser;

        if (parser == null) {
            if (m_parsedAccessString == null)
                ParseAccessString();

            parser = m_parsedAccessString;
        }

        //TODO: Cuidado con los aliases
        if (parser != null) {
            QueryTable from = parser.getTableFrom();
            if (from != null) {
                if (from.getSecondTable() == null)
                    return p_strFilter;
            }
        }

        int nLength = p_strFilter.length();
        String strCurrentToken = "";
        boolean bWasParsingToken = false;
        boolean bParsingText = false;
        boolean bEmbedField = false;

        for (int ch = 0; ch < nLength; ch++) {
            char cValue = p_strFilter.charAt(ch);

            switch (cValue) {
                case '\'':
                    // A quote ends any pending token unqualified and toggles text mode.
                    if (!StringUtils.IsEmptyString(strCurrentToken)) {
                        s.append(strCurrentToken);
                        strCurrentToken = "";
                        bWasParsingToken = false;
                        bEmbedField = false;
                    }

                    bParsingText = !bParsingText;
                    s.append(cValue);
                    break;
                case ' ':
                case '(':
                case ')':
                case '<':
                case '=':
                case '>':
                case ',':
                    // A separator after a token collects the following operator characters and
                    // spaces as the token's closing text, then flags the token for qualifying.
                    if (bWasParsingToken && !bParsingText) {
                        bWasParsingToken = false;

                        strClosing = new StringBuilder();
                        while ((ch < nLength) && (p_strFilter.charAt(ch) != ' ') && (this.IsClosingToken(p_strFilter.charAt(ch)))) {
                            strClosing.append(p_strFilter.charAt(ch));
                            ch++;
                        }

                        while ((ch < nLength) && (p_strFilter.charAt(ch) == ' ')) {
                            strClosing.append(p_strFilter.charAt(ch));
                            ch++;
                        }

                        ch--;

                        bEmbedField = true;
                    } else {
                        s.append(cValue);
                    }
                    break;
                default:
                    if (bWasParsingToken) {
                        strCurrentToken = strCurrentToken + cValue;
                    } else {
                        if (bParsingText) {
                            s.append(cValue);
                            continue;
                        }

                        // Stepping back reprocesses the first character of a new token, now in
                        // token mode.
                        ch--;
                        bWasParsingToken = true;
                    }
            }

            if (bEmbedField) {
                //Si es alguna palabra reservada, no embeber.
                String strValue = strCurrentToken.toLowerCase();

                if ((strValue.equals("is")) || (strValue.equals("and")) || (strValue.equals("or")) || (strValue.equals("in")) || (strValue.equals("between")) || (strValue.equals("not"))) {
                    s.append(strCurrentToken);
                } else {
                    s.append(this.QualifyField(strCurrentToken, parser));
                }

                s.append(strClosing);
                strCurrentToken = "";
                bEmbedField = false;
            }
        }

        // A trailing token without a separator, such as the 1 in "ID=1", is appended unqualified.
        s.append(strCurrentToken);
        return s.toString();
    }

    //TODO: Retorna true, pero destruye las colecciones para que vuelvan a leerse. Revisar.
    private boolean ClearCollection() {
        if ((!m_bIsClearing) && (!m_bLocked)) {
            try {
                m_bIsClearing = true;
                m_lstObjectList.clear();
                m_lstOrderedList.removeAllElements();
                if (m_lstCopyList != null) {
                    m_lstCopyList.removeAllElements();
                    m_lstCopyList = null;
                }
                m_lstObjectLru.removeAllElements();

                m_bIsClearing = false;
                m_bFull = false;

                if (m_bIsSpecial)
                    m_nBrowseLength = -1;
            }
            catch (Exception ex) {
                if (m_bDebug) {
                    m_owner.WriteConsoleString(ex.getMessage());
                    System.out.println(ex.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Special collections take the item at the browse index. Recordset browses reuse the current
     * object when loading is deferred, marking it current instead of loading the row, and create
     * and load a fresh object otherwise. At end of data the current item becomes null and true is
     * returned.
     */
    private boolean LoadCurrentItem() {
        try {
            if (m_bIsSpecial) {
                m_pCurrentItem = null;
                if (m_nBrowseLength < 0) {
                    m_nBrowseLength = m_lstOrderedList.size();
                }

                if ((m_nBrowseLength != 0) && (m_nCurrentIndex >= 0))
                    m_pCurrentItem = this.GetObject((int) m_nCurrentIndex);

                return true;
            } else {
                boolean bClearCurrent = false;
                boolean bEof = false;

                if ((m_pCurrentItem == null) || (!m_bDeferredLoad))
                    bClearCurrent = true;

                if ((m_rs == null) || (m_rs.EOF())) {
                    bClearCurrent = true;
                    bEof = true;
                }

                if (bClearCurrent) this.ClearCurrentItem(true, true);
                if (bEof) return true;

                XoneDataObject pTmp = (bClearCurrent) ? null : m_pCurrentItem;

                if (pTmp == null) {
                    pTmp = this.CreateObject(false);
                    if (pTmp == null) {
                        throw new XoneGenericException(-1818, m_messages.GetMessage("SYS_MSG_COLL_LOADCURRITEMFAIL_01",
                                "{0} failed. Cannot create new object from collection '{1}'").replace("{0}", "CXoneDataCollection::LoadCurrentItem").replace("{1}", this.m_strName));
                    }
                }

                // Order is set before loading so the value is in place whether the row is loaded
                // now or later.
                pTmp.SetPropertyValue("MAP_SYS_ORDER", m_nBrowseOrder - 1);

                if (!m_bDeferredLoad) {
                    boolean bRet = pTmp.Load(m_rs);
                    if (!bRet) return false;
                } else {
                    pTmp.setIsCurrentItem(true);
                }

                m_pCurrentItem = pTmp;
            }
        } catch (XoneGenericException xone_e) {
            throw xone_e;
        } catch (Exception ex) {
            String strSqlError = ex.getMessage();

            String strError = m_messages.GetMessage("SYS_MSG_GENERALFAIL",  "{0} failed. ").replace("{0}", "CXoneDataCollection::LoadCurrentItem");
            if (!TextUtils.isEmpty(strSqlError))
                strError = strError + strSqlError;

            throw new XoneGenericException(-10089, ex, strError);
        }
        return true;
    }

    /**
     * Only drops the current item reference.
     */
    private void ClearCurrentItem(boolean p_LogicallyDelete, boolean p_ResetLoadedFlag) {
        m_pCurrentItem = null;
    }

    /**
     * False when no "onprepare" action is declared; otherwise the action's result, which must be a
     * Boolean.
     */
    private boolean PrepareSpecialCollection() throws Exception {
        IXmlNode xmlAction = this.GetNode("onprepare");
        if (xmlAction == null)
            return false;
        return (Boolean) ExecuteCollAction("onprepare");
    }

    /**
     * Asks the connection for a new row id for this collection's table.
     */
    public String GenerateRowId() {
        return this.getConnection().GenerateRowId(this.getFixedObjectName());
    }

    /**
     * Enters an object's key once it is known, but only for objects already in the list and with a
     * key other than "NULL".
     */
    public void RegisterObjectKey(XoneDataObject p_pObject) throws Exception {
        if (m_lstOrderedList.contains(p_pObject)) {
            String strId = p_pObject.GetObjectIdString(true);
            if (!strId.equals("NULL")) {
                m_lstObjectList.put(strId, p_pObject);
            }
        }
    }

    public boolean IsUniqueRowId(String p_strId) throws Exception {
        try {
            return this.getConnection().isUniqueRowID(this.getFixedObjectName(), p_strId);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Saves in list order and stops at the first failure.
     */
    @Override
    public boolean SaveAll() throws Exception {
        for (int iElement = 0; iElement < m_lstOrderedList.size(); iElement++) {
            if (!m_lstOrderedList.elementAt(iElement).Save())
                return false;
        }
        return true;
    }

    /**
     * Reads a value straight from the open recordset row using the property's declared type; a
     * numeric key is returned as a Long, and any error gives null.
     */
    public Object GetCurrentItemValue(String p_strPropertyName) {
        if (m_rs == null) return null;
        try {
            String strPropType = PropType(p_strPropertyName);
            int nType = this.getTypeFromXml(strPropType);
            Object pVal = m_rs.getValue(p_strPropertyName, nType);
            if ((!p_strPropertyName.equals(m_strPk)) || (m_bStringPk) || (pVal instanceof  Long))
                return pVal;

            return Long.valueOf(NumberUtils.SafeToLong(pVal));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps XML property types to column type codes: T, TN, DR, IMG and PH are strings (1); N, NC
     * and Z integers (0); D, DT and TT dates (3). Any other type starting with N, e.g. "N2", is a
     * double (2); everything else, including an empty type, is a string.
     */
    public int getTypeFromXml(@Nullable String XmlType){

        if(TextUtils.isEmpty(XmlType)){
            return 1;
        }

        switch (XmlType){
            case "T":
            case "TN":
            case "DR":
            case "IMG":
            case "PH":
                return 1;

            case "N":
            case "NC":
                return 0;

            case "D":
            case "DT":
            case "TT":
                return 3;

            case "Z":
                return 0;

            default:
                if(XmlType.charAt(0) == 'N'){
                    return 2;
                }
                return 1;
        }
    }

    /**
     * Builds a one-row refresh query with the "##ID##" placeholder after "=" left for the caller
     * to fill.
     */
    public String GenerateRefreshSql(String p_strIdField) throws Exception {
        if (m_bSingleObject) {
            return "SELECT * FROM (" + this.getAccessString() + ") rrss WHERE rrss." + p_strIdField + "=##ID##";
        } else if (m_bUseRaw) {
            return this.EmbedFilters(this.QualifyField(p_strIdField) + "=##ID##");
        } else {
            return "SELECT * FROM (" + this.getAccessString() + ") rrss WHERE " + p_strIdField + "=##ID##";
        }
    }

    /**
     * Finds the property or button in this collection or an ancestor and returns its group's
     * caption: platform title, then title, then name. A missing property or one without a group
     * gives "General".
     */
    public String PropetyGroup(String p_pProperty) throws Exception {
        IXmlNode xmlGroup = null;
        String strGroupId = "";
        IXmlNode xmlProp = null;
        String strPlatformName = "";
        IXmlNode xmlPlatform = null;
        String strGroupCaption = "";
        XoneDataCollection pColl = this;

        do {
            xmlProp = pColl.GetNode("prop", "name", p_pProperty);
            if (xmlProp != null) break;

            // Si la propiedad es un botón
            xmlProp = pColl.GetNode("button", "name", p_pProperty);
            if (xmlProp != null) break;

            pColl = pColl.getParentCollection();
        } while (pColl != null);

        if (xmlProp == null) {
            // La propiedad no existe, devolvemos el grupo por defecto (General)
            return "General";
        }

        // Buscamos la propiedad "group" del nodo encontrado para conocer el grupo al que pertenece
        strGroupId = XmlUtils.GetNodeAttr(xmlProp, "group");
        if (StringUtils.IsEmptyString(strGroupId))
            return "General";

        pColl = this;
        do {
            xmlGroup = pColl.GetNode("group", "id", strGroupId);
            if (xmlGroup != null) break;

            pColl = pColl.getParentCollection();
        } while (pColl != null);

        // Ahora buscamos el nombre del grupo para el caption no está localizado
        // Primero comprobamos si existe el caption para la plataforma actual
        strPlatformName = this.getOwnerApp().getPlatform();
        xmlPlatform = null;
        if (!StringUtils.IsEmptyString(strPlatformName))
            xmlPlatform = xmlGroup.SelectSingleNode("platform", "name", strPlatformName);

        if (xmlPlatform != null) {
            strGroupCaption = XmlUtils.GetNodeAttr(xmlPlatform, "title");
        }

        if (StringUtils.IsEmptyString(strGroupCaption)) {
            strGroupCaption = XmlUtils.GetNodeAttr(xmlGroup, "title");
        }
        if (StringUtils.IsEmptyString(strGroupCaption)) {
            strGroupCaption = XmlUtils.GetNodeAttr(xmlGroup, "name");
        }
        return strGroupCaption;
    }

    /**
     * Caption order: title or caption attribute, platform title or caption, node title or caption,
     * node text. Without any, properties return their name.
     */
    @Override
    public String PropertyTitle(String p_pProperty) throws Exception {
        String strPropTitle = this.FieldPropertyValue(p_pProperty, "title");
        if (!StringUtils.IsEmptyString(strPropTitle))
            return strPropTitle;
        strPropTitle = this.FieldPropertyValue(p_pProperty, "caption");
        if (!StringUtils.IsEmptyString(strPropTitle))
            return strPropTitle;

        IXmlNode xmlProp = null, xmlPropPlatform = null;
        XoneDataCollection pColl = this;
        do {
            xmlProp = pColl.GetNode("prop", "name", p_pProperty);
            if (xmlProp != null) break;

            // Si la propiedad es un botón
            xmlProp = pColl.GetNode("button", "name", p_pProperty);
            if (xmlProp != null) break;

            pColl = pColl.getParentCollection();
        } while (pColl != null);

        if (xmlProp == null) {
            // La propiedad no existe, devolvemos la propiedad como caption
            return p_pProperty;
        }

        // Buscamos la el caption en la plataforma actual
        String strPlatformName = this.getOwnerApp().getPlatform();
        String strCaption = "";

        if (!StringUtils.IsEmptyString(strPlatformName))
            xmlPropPlatform = xmlProp.SelectSingleNode("platform", "name", strPlatformName);

        if (xmlPropPlatform != null) {
            strCaption = XmlUtils.GetNodeAttr(xmlPropPlatform, "title");
            if (StringUtils.IsEmptyString(strCaption))
                strCaption = xmlPropPlatform.getAttrValue("caption");
        }

        // Si no hay caption, cogemos el de defecto, si no hay, usamos el texto del nodo, si no hay, usamos el nombre como último recurso
        if (!StringUtils.IsEmptyString(strCaption)) return strCaption;
        strCaption = XmlUtils.GetNodeAttr(xmlProp, "title");
        if (!StringUtils.IsEmptyString(strCaption)) return strCaption;
        strCaption = xmlProp.getAttrValue("caption");
        if (!StringUtils.IsEmptyString(strCaption)) return strCaption;

        strCaption = xmlProp.getText();
        if (!StringUtils.IsEmptyString(strCaption)) return strCaption;

        boolean bIsAButton = xmlProp.getName().equals("button");
        if (!bIsAButton) {
            String strType = xmlProp.getAttrValue("type");
            bIsAButton = !StringUtils.IsEmptyString(strType) && strType.equals("B");
        }
        // Buttons without a caption return the empty text instead of their name.
        return (!bIsAButton) ? p_pProperty : strCaption;
    }

    /**
     * Returns null without a definition node; parent lookup errors are printed and give null.
     */
    @Override
    public IXmlNode GetNode(String sElement, String sAttribute, String sValue) {

        if (m_xmlNode == null) {
            return null;
        } else {
            IXmlNode pNode = m_xmlNode.SelectSingleNode(sElement, sAttribute, sValue);

            if (pNode == null && !StringUtils.IsEmptyString(m_strParentCollection)) {
                try {
                    XoneDataCollection coll = this.getParentCollection();
                    if (coll != null)
                        pNode = coll.GetNode(sElement, sAttribute, sValue);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return pNode;
        }

    }

    /**
     * Takes the node and, when it lacks the attribute, asks the parent for the same node's
     * attribute.
     */
    public String GetNodeAttr(String sNodeName, String sAttrName) {
        if (m_xmlNode == null)
            return null;
        else {
            String sRdo = null;
            IXmlNode pNode = GetNode(sNodeName);

            if (pNode == null && !StringUtils.IsEmptyString(m_strParentCollection)) {
                try {
                    XoneDataCollection coll = this.getParentCollection();
                    if (coll != null)
                        pNode = coll.GetNode(sNodeName);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (pNode == null)
                return sRdo;

            sRdo = pNode.getAttrValue(sAttrName);
            if (sRdo == null && !StringUtils.IsEmptyString(m_strParentCollection)) {
                try {
                    XoneDataCollection coll = this.getParentCollection();
                    if (coll != null)
                        sRdo = coll.GetNodeAttr(sNodeName, sAttrName);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return sRdo;
        }

    }

    // Drops sort terms starting with a macro char (%, $, #) and, for raw queries, qualifies the field names
    private String PrepareSort(String sSort) throws Exception {
        String sRdo = sSort;
        if (StringUtils.IsEmptyString(sSort))
            return sRdo;

        sSort = sSort.trim();
        if (StringUtils.IsEmptyString(sSort))
            return sSort;

        int nLen = sSort.length();
        for (int ix = 0; ix < nLen; ix++) {
            String sStr = sSort.substring(ix, ix + 1);
            // Each removal restarts the scan from the start of the shortened text.
            if (sStr.equals("%") || sStr.equals("$") || sStr.equals("#")) {
                int nPos = sSort.indexOf(",", ix);
                if (nPos == -1) {
                    if (ix > 0) {
                        sSort = (sSort.substring(ix - 1, ix).equals(","))
                                ? sSort.substring(0, ix - 1)
                                : sSort.substring(0, ix);
                    } else {
                        sSort = "";
                    }

                    return sSort;
                } else {
                    String sPrefix = "";
                    if (ix > 0) {
                        sPrefix = (sSort.substring(ix - 1, ix).equals(","))
                                ? sSort.substring(0, ix - 1)
                                : sSort.substring(0, ix);
                    }

                    sSort = sPrefix + sSort.substring(nPos + 1);
                    nLen = sSort.length();
                    ix = -1;
                }
            }
        }

        sSort = sSort.trim();
        sRdo = sSort;
        if (StringUtils.IsEmptyString(sSort))
            return sRdo;

        // Union queries have no single table alias, so their sort stays unqualified.
        if (m_bUseRaw && !IsUnionQuery()) {
            int ixf = 0;
            sSort = sSort.trim();
            nLen = sSort.length();
            String sKey = "";
            String sSpaces = "";
            String sFieldName = "";
            boolean bQualifyField = false;
            boolean bInField = false;
            for (ixf = 0; ixf < nLen; ixf++) {
                char ch = sSort.charAt(ixf);
                if (ch == ' ' || ch == ',') {
                    if (bInField) {
                        bInField = false;
                        bQualifyField = true;
                        sSpaces = sSort.substring(ixf, ixf + 1);

                        while (ixf < nLen) {
                            if (sSort.substring(ixf + 1, ixf + 2).equals(" ")) {
                                sSpaces = sSpaces + sSort.substring(ixf, ixf + 1);
                                ixf++;
                            } else {
                                break;
                            }
                        }
                    } else {
                        sKey = sKey + ch;
                    }
                } else {
                    if (!bInField) {
                        ixf--;
                        bInField = true;
                    } else {
                        sFieldName = sFieldName + ch;
                    }
                }

                if (bQualifyField) {
                    bQualifyField = false;
                    String sSm = sFieldName.toLowerCase();
                    if (!sSm.equals("asc") && !sSm.equals("desc")) {
                        sFieldName = QualifyField(sFieldName);
                    }
                    
                    if (sSpaces.indexOf("  ") != -1)
                        sSpaces = StringUtils.Replace(sSpaces, "  ", " ");

                    if (sSpaces.indexOf(",,") != -1)
                        sSpaces = StringUtils.Replace(sSpaces, ",,", ",");

                    sKey = sKey + sFieldName + sSpaces;
                    sSpaces = sFieldName = "";
                }
            }

            if (bQualifyField || !StringUtils.IsEmptyString(sFieldName)) {
                String sSm = sFieldName.toLowerCase();
                sKey = sKey + ((sSm.equals("asc") || sSm.equals("desc")) ? sFieldName : QualifyField(sFieldName)) + sSpaces;
            }

            sRdo = sKey;
        }

        return sRdo;
    }

    public String EmbedFilters(String sFilter) throws Exception {
        return EmbedFilters(null, sFilter);
    }

    /**
     * Adds a condition to a copy of the parsed query, so the cached parse stays clean. Without a
     * condition the collection's filters are used, and with none either the query is regenerated
     * as is. Existing conditions are ANDed, e.g. WHERE "A=1" plus "(B=2)" gives "(A=1) AND (B=2)";
     * queries with GROUP BY take the result as HAVING.
     */
    public String EmbedFilters(SqlParser pSql, String sFilter) throws Exception {
        if (StringUtils.IsEmptyString(sFilter))
            sFilter = ApplyFilters(false);

        if (pSql == null) {
            if (m_parsedAccessString == null) {
                if (!ParseAccessString()) {
                    String sError = m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR_01",
                            "{0} failed. Cannot parse SQL sentence for collection '{1}'");

                    sError = sError.replace("{0}", "CXoneDataCollection::EmbedFilters");
                    sError = sError.replace("{1}", m_strName);
                    throw new XoneGenericException(-1278, sError);
                }
            }

            pSql = m_parsedAccessString;
        }

        if (StringUtils.IsEmptyString(sFilter))
            return pSql.RegenerateSql();

        SqlParser pNewSql = new SqlParser(pSql);
        if (!pNewSql.CopyData(pSql)) {
            String sError = m_messages.GetMessage("SYS_MSG_COLL_EMBEDFILTERFAIL", "{0} failed. Error embedding filters in collection '{1}'");
            sError = sError.replace("{0}", "CXoneDataCollection::EmbedFilters");
            sError = sError.replace("{1}", m_strName);
            throw new XoneGenericException(-1279, sError);
        }

        // Each union branch gets the condition in its own WHERE.
        if (pNewSql.getIsUnionQuery()) {
            for (int ix = 0; ix < pNewSql.getUnionQueries().size(); ix++) {
                SqlParser pUnionSql = pNewSql.getUnionQueries().elementAt(ix);
                String sConditions = pUnionSql.GetWhereSentence();
                String sOutSentence = (!StringUtils.IsEmptyString(sConditions))
                        ? "(" + sConditions + ") AND " + sFilter
                        : sFilter;

                pUnionSql.SetWhereSentence(sOutSentence);
            }
        } else {
            String sOutSentence = "";
            boolean bHasGroups = !TextUtils.isEmpty(pNewSql.getGroupBySentence());
            if (bHasGroups) {
                sOutSentence = pNewSql.getHavingSentence();
            } else {
                sOutSentence = pNewSql.GetWhereSentence();
            }

            if (!StringUtils.IsEmptyString(sOutSentence))
                sOutSentence = "(" + sOutSentence + ") AND " + sFilter;
            else
                sOutSentence = sFilter;

            if (bHasGroups) {
                pNewSql.setHavingSentence(sOutSentence);
                pNewSql.SetWhereSentence("");
            } else {
                pNewSql.SetWhereSentence(sOutSentence);
                pNewSql.setHavingSentence("");
            }
        }

        return pNewSql.RegenerateSql();
    }

    private String ApplyFilters (boolean bWhere) throws Exception {
        return ApplyFilters(bWhere, null);
    }

    /**
     * Joins link filter and filter, e.g. "X=1" and "Y=2" with bWhere give " WHERE ((X=1) AND
     * (Y=2)) ". The result then gets collection placeholders, date macros and macros, and the
     * owner object's SQL preparation, or this collection's when there is no owner.
     */
    private String ApplyFilters(boolean bWhere, SqlParser pSql) throws Exception {
        String sFilter = "";

        if (!StringUtils.IsEmptyString(m_strLinkFilter)) {
            sFilter = "(" + PrepareFilter(m_strLinkFilter) + ")";
        }

        if (!StringUtils.IsEmptyString(m_strFilter)) {
            if (!StringUtils.IsEmptyString(sFilter)) {
                sFilter += " AND ";
            }

            sFilter += "(" + PrepareFilter(m_strFilter, pSql) + ")";
        }

        if (!StringUtils.IsEmptyString(sFilter) && bWhere) {
            sFilter = " WHERE (" + sFilter + ") ";
        }

        if (!StringUtils.IsEmptyString(sFilter)) {
            String sAux = sFilter;
            sAux = DevelopCollFilters(sAux);
            sAux = DevelopFilterMacros(sAux);
            sAux = EvaluateAllMacros(sAux, true);

            XoneDataObject pObj = m_pOwnerObject;
            if (pObj != null) {
                sFilter = pObj.PrepareSqlString(sAux);
            } else {
                sFilter = PrepareSqlString(sAux, false, false);
            }

            // Any macro still left is tried once more against the owner's collection; the loop
            // always exits after one pass.
            while (sFilter.indexOf("##") != -1) {
                if (pObj != null) {
                    XoneDataCollection pColl = pObj.getOwnerCollection();
                    sFilter = pColl.EvaluateAllMacros(sFilter, true);
                }

                break;
            }
        }

        return sFilter;
    }

    /**
     * "##NOW_TIME##" becomes the current date and time; "##NOW_NOTIME##" and "##NOW##" become
     * today with the time zeroed. The time variant is replaced before the calendar is zeroed.
     */
    private String DevelopFilterMacros(String sSql) {
        String sRdo = sSql;

        if (StringUtils.IsEmptyString(sRdo)) {
            return sRdo;
        }

        if (sRdo.indexOf("##") == -1 || sRdo.indexOf("##NOW") == -1) {
            return sRdo;
        }

        Calendar pDate = Calendar.getInstance();

        if (sRdo.indexOf("##NOW_TIME##") != -1) {
            sRdo = StringUtils.Replace(sRdo, "##NOW_TIME##", DevelopObjectValue(pDate));
        }

        if (sRdo.indexOf("##NOW") != -1) {
            ObjUtils.ZeroCalendarTime(pDate);
            String sDate = DevelopObjectValue(pDate);

            if (sRdo.indexOf("##NOW_NOTIME##") != -1) {
                sRdo = StringUtils.Replace(sRdo, "##NOW_NOTIME##", sDate);
            }

            if (sRdo.indexOf("##NOW##") != -1) {
                sRdo = StringUtils.Replace(sRdo, "##NOW##", sDate);
            }
        }

        return sRdo;
    }

    /**
     * Replaces "=##PLACEHOLDER##" comparisons with the current company's values. Example: an id
     * collection "3,5" turns "=##ENTIDCOLL##" into " IN (3,5) ", and a current user of 0 turns
     * "=##USERID##" into " IS NULL". Company placeholders are left when there is no company;
     * "##MID##" is filled only while replicating; "##ID##" comes from the owner object.
     */
    private String DevelopCollFilters(String sSql) throws Exception {
        String sRdo = sSql;

        if (sSql.indexOf("##") == -1) {
            return sSql;
        }

        boolean bDev = (sSql.indexOf("##ENTID##") != -1
                || sSql.indexOf("##ENTIDCOLL##") != -1
                || sSql.indexOf("##USERID##") != -1
                || sSql.indexOf("##USERIDCOLL##") != -1
                || sSql.indexOf("##ENTIDLEVEL##") != -1
                || sSql.indexOf("##ENTIDOWNER##") != -1);

        if (bDev) {
            XoneDataObject pCurrEnt = m_owner.getCurrentCompany();

            if (pCurrEnt != null) {
                String sId = "=" + pCurrEnt.GetObjectIdString(true);
                String sIdColl = sId;

                if (!StringUtils.IsEmptyString(m_owner.getIdColl())) {
                    String sAux = m_owner.getIdColl();

                    if (sAux.indexOf(',') == -1 && sAux.indexOf(' ') == -1) {
                        sIdColl = "=" + sAux;
                    } else {
                        sIdColl = " IN (" + sAux + ") ";
                    }
                }

                String sUserIdColl = " IS NULL";
                if (!StringUtils.IsEmptyString(m_owner.getUserIdColl())) {
                    sUserIdColl = " IN (" + m_owner.getUserIdColl() + ")";
                }

                sRdo = StringUtils.Replace(sRdo, "=##ENTID##", sId);
                sRdo = StringUtils.Replace(sRdo, "=##ENTIDCOLL##", sIdColl);
                sRdo = StringUtils.Replace(sRdo, "=##USERIDCOLL##", sUserIdColl);

                if (sRdo.indexOf("##ENTIDLEVEL##") != -1) {
                    sIdColl = sId;
                    if (!StringUtils.IsEmptyString(m_owner.getEntIdLevel())) {
                        String sAux = m_owner.getEntIdLevel();

                        if (sAux.indexOf(',') == -1 && sAux.indexOf(' ') == -1) {
                            sIdColl = "=" + sAux;
                        } else {
                            sIdColl = " IN (" + sAux + ") ";
                        }
                    }

                    sRdo = StringUtils.Replace(sRdo, "=##ENTIDLEVEL##", sIdColl);
                }

                if (sRdo.indexOf("##ENTIDOWNER##") != -1) {
                    sIdColl = m_owner.getEntIdOwner();
                    if (!StringUtils.IsEmptyString(sIdColl)) {
                        sIdColl = "=" + sIdColl;
                    } else {
                        sIdColl = sId;
                    }

                    sRdo = StringUtils.Replace(sRdo, "=##ENTIDOWNER##", sIdColl);
                }

                // In this branch double quotes become single quotes, so filters written with
                // double quotes become SQL string literals.
                sRdo = StringUtils.Replace(sRdo, "\"", "'"); // Return quote char
                long lUsuario = NumberUtils.SafeToLong(pCurrEnt.GetRawPropertyValue("MAP_IDCURRENTUSER"));
                sId = (lUsuario == 0) ? " IS NULL" : ("=" + lUsuario);
                sRdo = StringUtils.Replace(sRdo, "=##USERID##", sId);
            }
        }

        if (sRdo.indexOf("##MID##") != -1) {
            if (m_connection.getIsReplicating()) {
                sRdo = StringUtils.Replace(sRdo, "##MID##", "'" + m_connection.getMID() + "'");
            }
        }

        if (sRdo.indexOf("##ID##") != -1) {
            XoneDataObject pObj = m_pOwnerObject;

            if (pObj != null) {
                String sId = pObj.GetObjectIdString(true);

                if (!sId.equals("NULL")) {
                    sId = "=" + sId;
                } else {
                    sId = " IS NULL";
                }

                sRdo = StringUtils.Replace(sRdo, "=##ID##", sId);
            }
        }

        sRdo = m_connection.ReplaceCustomOper(this, sRdo, "##BIT##");

        return sRdo;
    }

    public boolean getIsBrowsing() {
        return (m_rs != null);
    }

    public IXmlNodeList GetNodeList(String sElement, String sAttributeName, String sValue, boolean bRecursive) {
        if (m_xmlNode == null) {
            return null;
        } else {
            return m_xmlNode.SelectNodes(sElement, sAttributeName, sValue, bRecursive);
        }
    }

    /**
     * Uses the parent's list only when this node has no such element.
     */
    @Override
    public IXmlNodeList GetNodeList(String sElement) {
        IXmlNodeList nodeList = m_xmlNode.SelectNodes(sElement);
        if ((nodeList == null || nodeList.count() == 0) && !StringUtils.IsEmptyString(m_strParentCollection)) {
            try {
                XoneDataCollection coll = getParentCollection();
                if (coll != null)
                    nodeList = coll.GetNodeList(sElement);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return nodeList;
    }

    /**
     * With inherited elements, own nodes win and parent nodes are appended only when no own node
     * shares their id (for groups) or name (otherwise).
     */
    @Override
    public IXmlNodeList GetNodeList(String sElement, String sAttrName, String sAttrValue) {
        IXmlNodeList nodeList = m_xmlNode.SelectNodes(sElement, sAttrName, sAttrValue);
        if (!TextUtils.isEmpty(m_strParentCollection)) {
            if (nodeList == null || nodeList.count() == 0) {
                try {
                    XoneDataCollection coll = getParentCollection();
                    if (coll != null)
                        nodeList = coll.GetNodeList(sElement, sAttrName, sAttrValue);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    XoneDataCollection coll = getParentCollection();
                    if (coll != null) {
                        IXmlNodeList plNodeList = coll.GetNodeList(sElement, sAttrName, sAttrValue);
                        if (plNodeList != null) {
                            String sAttrNameRef;
                            if (sElement.equals("group")) {
                                sAttrNameRef = "id";
                            } else {
                                sAttrNameRef = "name";
                            }

                            for (int ix = 0; ix < plNodeList.count(); ix++) {
                                IXmlNode pNodo = plNodeList.get(ix);
                                if (!nodeList.exist(sElement, sAttrNameRef, StringUtils.SafeToString(pNodo.getAttrValue(sAttrNameRef)))) {
                                    nodeList.addNode(pNodo);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return nodeList;
    }

    /**
     * Resolves a collection attribute: undefined set, owner cache, "##DBMS##", platform node, node
     * attribute, stylesheet rules ("coll.class", ".class", or "coll"), then parent. A name found
     * nowhere is added to the undefined set so later calls return "" at once; values found in the
     * parent are not cached here.
     */
    @Override
    public String CollPropertyValue(String sPropName) {
        Set<String> set = m_owner.GetCollPropUndefinedValues(m_strName);
        String sRdo = "";

        if (set != null && set.contains(sPropName))
            return sRdo;

        Hashtable<String, String> table = m_owner.GetCollPropValueCache(m_strName);
        if (table != null && table.containsKey(sPropName)) {
            sRdo = table.get(sPropName);
        } else {
            if (sPropName.equals("##DBMS##")) {
                return getConnection().getDbmsTag();
            }

            String sPlatform = m_owner.getPlatform();
            IXmlNode pPNode = null;

            if (!StringUtils.IsEmptyString(sPlatform)) {
                if (m_cachePlatformNodes.containsKey(sPlatform)) {
                    pPNode = m_cachePlatformNodes.get(sPlatform);
                } else {
                    pPNode = m_xmlNode.SelectSingleNode("platform", "name", sPlatform);
                    m_cachePlatformNodes.put(sPlatform, pPNode);
                }

                if (pPNode != null) {
                    sRdo = pPNode.getAttrValue(sPropName);
                }
            }

            if (StringUtils.IsEmptyString(sRdo)) {
                sRdo = XmlUtils.GetNodeAttr(m_xmlNode, sPropName);
            }

            if (StringUtils.IsEmptyString(sRdo)) {
                if (m_owner.hasStylesheets()) {
                    XoneCssRule pCurrRule = null;
                    String sClassName = m_xmlNode.getAttrValue("class");

                    if (!StringUtils.IsEmptyString(sClassName)) {
                        pCurrRule = m_owner.FindStylesheetByClassName("coll." + sClassName, sPropName);

                        if (pCurrRule == null) {
                            pCurrRule = m_owner.FindStylesheetByClassName("." + sClassName, sPropName);
                        }
                    } else {
                        pCurrRule = m_owner.FindStylesheetByClassName("coll", sPropName);
                    }

                    if (pCurrRule != null) {
                        sRdo = pCurrRule.getRuleValue(sPropName);
                        if (!StringUtils.IsEmptyString(sRdo)) {
                            if (table != null)
                                table.put(sPropName, sRdo);

                            return sRdo;
                        }
                    }
                }
                try {
                    if (!StringUtils.IsEmptyString(m_strParentCollection)) {
                        XoneDataCollection pPrnColl = getParentCollection();
                        if (pPrnColl != null) {
                            return pPrnColl.CollPropertyValue(sPropName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (set != null)
                    set.add(sPropName);

                sRdo = "";
            } else {
                if (table != null)
                    table.put(sPropName, sRdo);
            }
        }

        return sRdo;
    }

    /**
     * Runs a search by field and value and returns the recordset already moved to its first row;
     * the caller must close it.
     */
    public ResultSet GetResultSet(String sFieldName, Object oValue) throws Exception {
        ResultSet rs = null;
        String sSql = GenerateKeySearch(sFieldName, oValue);

        sSql = GenerateSearchSql(sSql);
        if (sSql.indexOf("##") != -1)
            sSql = PrepareSqlString(sSql, false, IsSqlPrefiltered());

        rs = getConnection().CreateRecordset(sSql);
        rs.next();
        return rs;
    }

    /**
     * Raw queries embed the condition into the parsed access string; without parsing the access
     * string is returned unchanged, and a failed or unknown parse gives "". Non-raw queries wrap
     * the access string and add the condition as WHERE.
     */
    private String GenerateSearchSql(String sql) throws Exception {
        String sNewSql = sql;

        if (m_bUseRaw) { // No XoneEntity. Must be embedded filters & generate new query
            if (!m_bParseSQL) { // not parsed...we cannot assume anything
                sNewSql = getAccessString();
            } else { // parsed an generated
                if (m_parsedAccessString == null) {
                    if (!ParseAccessString()) {
                        return "";
                    }
                }

                if (m_parsedAccessString == null || m_parsedAccessString.GetSqlType() == SqlType.SQLTYPE_UNKNOWN) {
                    return "";
                }

                sNewSql = EmbedFilters(sql);
            }
        } else {
            if (m_bSingleObject) {
                sNewSql = "SELECT * FROM " + getAccessString() + " rrss WHERE " + sql;
            } else {
                sNewSql = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + sql;
            }
        }

        return sNewSql;
    }

    /**
     * Key fields compare against the formatted key. Other fields compare against the developed
     * value, and a numeric linked field searched with 0 also matches NULL, e.g. "((c.IDCLI=0) OR
     * (c.IDCLI IS NULL))". Collection filters are ANDed unless a lookup macro is set.
     */
    private String GenerateKeySearch(String sFieldName, Object oValue) throws Exception {
        String sRdo = "";

        String sQualifiedName = QualifyField(sFieldName);

        if (sFieldName.equals(getIdFieldName())) {
            sRdo = sQualifiedName + "=" + FormatKeyValue(oValue.toString());
        } else {
            sRdo = sQualifiedName + "=" + DevelopObjectValue(oValue);

            if (IsLinkedField(sFieldName) && FieldPropertyValue(sFieldName, "type").equals("N")) {
                try {
                    int nValue = NumberUtils.SafeToInt(oValue);
                    if (Integer.valueOf(nValue).equals(m_zero)) {
                        String sNullClause = "";

                        sNullClause = "((" + sRdo + ") OR (" + sQualifiedName + " IS NULL))";
                        sRdo = sNullClause;
                    }
                } catch (Exception e) {
                }
            }

            if (!StringUtils.IsEmptyString(m_strLookupMacroName)) {
                return sRdo;
            } else {
                String sFilters = ApplyFilters(false);
                if (!StringUtils.IsEmptyString(sFilters)) {
                    sRdo = sRdo + " AND (" + sFilters + ")";
                }
            }
        }

        return sRdo;
    }

    public boolean getUseObjectsInRestore() {
        return m_bUseObjectsInRestore;
    }

	public void setUseObjectsInRestore(boolean bUseObjectsInRestore)
	{
		m_bUseObjectsInRestore = bUseObjectsInRestore;
	}

	@Override
	public IXmlNode getProperties()
	{
		return m_xmlNode;
	}

	@Override
	@Nullable
	public XoneViewLayoutV2 getViewLayout()
	{
		return m_layout;
	}

	@Override
	public Hashtable<String, IFormulaParser> getFormulas()
	{
		return m_formulas;
	}

	/**
	 * Waits for the layout, which registers the formulas, before checking; false when layouts are
	 * off or on any error.
	 */
	public boolean HasFormulas()
	{
		try
		{
			if (!LoadLayouts())
				return false;

			m_layout.waitUntilReady();

			return (this.m_formulas.size() > 0);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean ContainsObject(XoneDataObject owner)
	{
		return m_lstOrderedList.contains(owner);
	}

	public boolean IsFormulaProperty(String strProperty)
	{
		if (m_lstFormulaProps.size() == 0) return false;
		return m_lstFormulaProps.contains(strProperty);
	}

	public boolean IsBitProperty(String strProperty)
	{
		if (m_lstBitProps.size() == 0) return false;
		return m_lstBitProps.contains(strProperty);
	}

	/**
	 * Parses a formula once, keyed by its trimmed text, and records the properties it depends on
	 * as triggers; a parse error returns false. Plain identifiers are rewritten as "[name]"
	 * tokens, and bit properties also trigger on their "linkedto" property.
	 */
	@Override
	public boolean AddFormula(String strFormula)
	{
		synchronized (m_formulas)
		{
			strFormula = strFormula.trim();

			if (!m_formulas.containsKey(strFormula))
			{
				FormulaParser parser = new FormulaParser(m_messages);
				int nErrCol = parser.ParseFormula(strFormula);
				if (-1 == nErrCol) return false;

				//Atributos evaluados automáticos desde la fórmula
				List lstTokens = parser.getStack().getTokenList();

				for (int nToken = 0; nToken < lstTokens.size(); nToken++)
				{
					FormulaToken token = (FormulaToken) lstTokens.get(nToken);
					String strProp = null;

					if (token.isOperator() || !(token.getRawTokenValue() instanceof CharSequence)) continue;

					String strTokenValue = token.getRawStringTokenValue();
					if (token.isStringLiteral() == false && token.isNumber() == false)
					{
						if (strTokenValue.startsWith("##"))
						{
							if (strTokenValue.startsWith("##FLD_") && strTokenValue.length() > 8)
								strProp = strTokenValue.substring(6, strTokenValue.length() - 8);
						}
						else if (!StringUtils.IsNumericLiteral(strTokenValue))
						{
							// Bracketing marks the token as a property reference for evaluation.
							lstTokens.set(nToken, new FormulaToken("[" + strTokenValue + "]"));
							strProp = strTokenValue;
						}
					}

					if (!StringUtils.IsEmptyString(strProp))
					{
						parser.AddTrigger(strProp);
						if (IsBitProperty(strProp))
						{
							try
							{
								String strFormulaProp = FieldPropertyValue(strProp, "linkedto");
								if (!StringUtils.IsEmptyString(strFormulaProp)) parser.AddTrigger(strFormulaProp);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}

				m_formulas.put(strFormula.trim(), parser);
			}

			return true;
		}
	}

	/**
	 * The ignore-default flag has no effect here; both overloads return the same value.
	 */
	@Override
	public String FieldPropertyValue(String strName, String strAttribute, boolean bIgnoreDefaultValue) throws Exception
	{
		return FieldPropertyValue(strName, strAttribute);
	}

	@Override
	public String NodePropertyValue(String strType, String strName, String strAttribute, boolean bIgnoreDefaultValue) throws Exception
	{
		return NodePropertyValue(strType, strName, strAttribute);
	}

    @Override
    public CopyOnWriteArraySet<String> getEvaluatedAttributes() throws Exception {
        return m_owner.getEvaluatedAttributes(this);
    }

	/**
	 * Shows the collection name and identity hash, e.g. "Collection.clients.@1a2b".
	 */
	@Override
	public String toString()
	{
		return "Collection." + getName() + ".@" + Integer.toHexString(hashCode());
	}

    /**
     * Emits a JavaScript getter line such as get NAME(){ return getValue("NAME");}.
     */
    private void addGetter(StringBuilder sb, String attributeName)
    {
        sb.append("get ");
        sb.append(attributeName);
        sb.append("(){ return getValue(\"");
        sb.append(attributeName);
        sb.append("\");}\n");
    }

    /**
     * Emits the matching setter line such as set NAME(value){ setValue("NAME",value);}.
     */
    private void addSetter(StringBuilder sb, String attributeName)
    {
        sb.append("set ");
        sb.append(attributeName);
        sb.append("(value)");
        sb.append("{ setValue(\"");
        sb.append(attributeName);
        sb.append("\",value);}\n");
    }

    public String getJSONProperties()
    {
    	return getJSONProperties(false);
	}

	/**
	 * Returns the non-button property names as a JSON array such as ["NAME","CODE"], cached until
	 * forceRefresh; null on error.
	 */
	public String getJSONProperties(boolean forceRefresh)
	{
        String attribute;

        try
        {
            if (!TextUtils.isEmpty(mCacheJSONProperties) && !forceRefresh)
                return mCacheJSONProperties;

			StringBuilder sb = new StringBuilder("[");

            int propCount = getPropertyCount();

            for (int idx = 0; idx < propCount; idx++)
			{
				attribute = PropertyName(idx);

				if (!"B".equals(FieldPropertyValue(attribute, "type")))
				{
					if (sb.length() > 1)
						sb.append(",");

					sb.append("\"");
					sb.append(attribute);
					sb.append("\"");
				}
			}

            return (mCacheJSONProperties = sb.append("]").toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Events declared on the named element, searched in this collection and its parent.
     */
    @Override
    public Collection<String> getAttrsEvents(String typeName, String elementName)
	{
		IXmlNode node = GetNode(typeName, "name", elementName);

		return node == null ? null : node.getEvents();
	}

	@Override
	public Collection<String> getOwnAttrsEvents()
	{
		return m_xmlNode == null ? null : m_xmlNode.getEvents();
	}

	//*************
	// Métodos - EMCA
	//*************

	//Añadir item en la posición indicada (siempre que se pueda)
	@ScriptAllowed
	public boolean addItem(Object position, XoneDataObject owner) throws Exception
	{
		int nPosition = NumberUtils.SafeToInt(position, -1);
		if (nPosition == -1)
			return AddItem(owner);
		else
			return AddItem(owner, nPosition);
	}

	@ScriptAllowed
	public boolean addItem(XoneDataObject owner) throws Exception
	{
		return AddItem(owner);
	}

	@ScriptAllowed
	public boolean addItem(int position, XoneDataObject owner) throws Exception
	{
		return AddItem(owner, position);
	}

	@ScriptAllowed
	public boolean browseDeleteAll()
	{
		return BrowseDeleteAll();
	}

	@ScriptAllowed
	public boolean browseDeleteWithNoRules() throws Exception
	{
		return BrowseDeleteWithNoRules();
	}
	
	@ScriptAllowed
	public boolean clear()
	{
		return Clear();
	}

	@ScriptAllowed
	public Object getCollPropertyValue(Object... arrParams)
	{
		return WrapCollPropertyValue(arrParams);
	}

    @ScriptAllowed
    public Object collPropertyValue(Object... arrParams)
    {
        return WrapCollPropertyValue(arrParams);
    }

	@ScriptAllowed
	public XoneDataCollection createClone() throws Exception
	{
		return CreateClone();
	}

	@ScriptAllowed
	public XoneDataObject createObject() throws Exception
	{
		return CreateObject();
	}

    @ScriptAllowed
    public XoneDataObject createObject(Object jsonParams) throws Exception
    {
        CreateObject();
        return createObject(jsonParams, false);
    }

    /**
     * Creates an object, optionally adds it, and copies each key of a script object into it,
     * converting script strings and Date objects to Java values first.
     */
    @ScriptAllowed
    public XoneDataObject createObject(Object jsonParams, boolean isCreateItem) throws Exception
	{
        XoneDataObject result = CreateObject();

        if (isCreateItem)
           AddItem(result);

        if (jsonParams instanceof NativeObject)
        {
            NativeObject json = (NativeObject) jsonParams;

            for (Object attr: json.keySet())
            {
                Object value = json.get(attr);

                if (value instanceof ConsString)
                    value = TypeConverter.toJava((ConsString) value);
				else if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName()))
					value = TypeConverter.toJava((Scriptable) value);

                result.put(attr.toString(), value);
            }
        }

        return result;
	}

	@ScriptAllowed
	public boolean deleteAll() throws Exception
	{
		return DeleteAll();
	}

	@ScriptAllowed
	public boolean deleteItem(int index) throws Exception
	{
		return DeleteItem(index);
	}

	@ScriptAllowed
	public boolean deleteItem(String key) throws Exception
	{
		return DeleteItem(key);
	}

	/**
	 * Deletes by the object's own index.
	 */
	@ScriptAllowed
	public boolean deleteItem(XoneDataObject owner) throws Exception
	{
		return DeleteItem(owner.getObjectIndex());
	}

	@ScriptAllowed
	public Object executeSqlString(Object... arrParams) throws Exception
	{
		return WrapExecuteSqlString(arrParams);
	}

	@ScriptAllowed
	public String group(int nIndex)
	{
		return Group(nIndex);
	}

	@ScriptAllowed
	public String generateRowId()
	{
		return GenerateRowId();
	}

	@ScriptAllowed
	public XoneDataObject getObject(IXoneObject keyValue) throws Exception
	{
		return GetObject(keyValue);
	}

	@ScriptAllowed
	public XoneDataObject getObject(String key, Object keyValue) throws Exception
	{
		return GetObject(key, keyValue);
	}

	@ScriptAllowed
	public Object getItem(Object... arrParams) throws Exception
	{
		return WrapGetItem(arrParams);
	}

	@ScriptAllowed
	public Object swapItems(Object... arrParams) throws Exception
	{
		return WrapSwapItems(arrParams);
	}

	@ScriptAllowed
	public boolean loadAll() throws Exception
	{
		return LoadAll();
	}

	@ScriptAllowed
	public boolean endBrowse()
	{
		return EndBrowse();
	}

	@ScriptAllowed
	public XoneDataObject findObject(String filter)
	{
		return FindObject(filter);
	}

	@ScriptAllowed
	public boolean moveFirst() throws Exception
	{
		return MoveFirst();
	}

	@ScriptAllowed
	public boolean moveLast() throws Exception
	{
		return MoveLast();
	}

	@ScriptAllowed
	public boolean moveNext() throws Exception
	{
		return MoveNext();
	}

	@ScriptAllowed
	public boolean movePrevious() throws Exception
	{
		return MovePrevious();
	}

	@ScriptAllowed
	public String getPropertyTitle(Object... arrParams) throws Exception
	{
		return WrapPropertyTitle(arrParams);
	}

	// Obtenemos el grupo al que pertenece una propiedad
	@ScriptAllowed
	public String getPropertyGroup(Object... arrParam) throws Exception
	{
		return WrapPropertyGroup(arrParam);
	}

	// Obtener el tipo de una propiedad
	@ScriptAllowed
	public String getPropType(Object... arrParams) throws Exception
	{
		return WrapPropType(arrParams);
	}

    // Obtener el tipo de una propiedad
    @ScriptAllowed
    public String propType(Object... arrParams) throws Exception
    {
        return WrapPropType(arrParams);
    }

    @ScriptAllowed
    public String getPropVisibility(String strPropName) throws Exception
    {
        return PropVisibility(strPropName);
    }

    @ScriptAllowed
    public String propVisibility(String strPropName) throws Exception
    {
        return PropVisibility(strPropName);
    }

	@ScriptAllowed
	public boolean reload(XmlNode node) throws Exception
	{
		return Reload(node);
	}

	@ScriptAllowed
	public boolean removeItem(int index) throws Exception
	{
		return RemoveItem(index);
	}

	@ScriptAllowed
	public boolean removeItem(String key)
	{
		return RemoveItem(key);
	}

	@ScriptAllowed
	public boolean removeItem(XoneDataObject owner) throws Exception
	{
		return RemoveItem(owner.getObjectIndex());
	}

	@ScriptAllowed
	public boolean saveAll() throws Exception
	{
		return SaveAll();
	}

	@ScriptAllowed
	public boolean startBrowse() throws Exception
	{
		return StartBrowse();
	}

    @ScriptAllowed
    public boolean startBrowse(boolean ignoreData) throws Exception
    {
        return StartBrowse(ignoreData);
    }


    @ScriptAllowed
	public void lock()
	{
		Lock();
	}

	@ScriptAllowed
	public void unlock()
	{
		Unlock();
	}

	@ScriptAllowed
	public XoneDataObject ownerObject()
	{
		return getOwnerObject();
	}

	@ScriptAllowed
	public long count()
	{
		return getCount();
	}

	@ScriptAllowed
	public long browseLength()
	{
		return getBrowseLength();
	}

	@ScriptAllowed
	public boolean isLocked()
	{
		return getIsLocked();
	}

	@ScriptAllowed
	public String name()
	{
		return getName();
	}

	@ScriptAllowed
	public String propertyName(int nPos) throws Exception
	{
		return PropertyName(nPos);
	}

	@ScriptAllowed
	public boolean stringKey()
	{
		return getStringKey();
	}

	@ScriptAllowed
	public XoneDataObject getObject(int index)
	{
		return GetObject(index);
	}

	@ScriptAllowed
	public XoneDataObject getObject(String filter) throws Exception
	{
		return GetObject(filter);
	}

	@ScriptAllowed
	public XoneXmlObjectWrapper getXmlNode()
	{
		return new XoneXmlObjectWrapper(m_owner, m_xmlNode);
	}

	@ScriptAllowed
	public boolean reload(Object... arrParams) throws Exception
	{
		return WrapReload(arrParams);
	}
	
	@ScriptAllowed
	public boolean isBrowsing()
	{
		return getIsBrowsing();
	}

	@ScriptAllowed
	public String getGroup(Object... arrParams)
	{
		return WrapGroup(arrParams);
	}
	
	@ScriptAllowed
	public XoneConnectionData getDataConnector()
	{
		return getConnection();
	}

	@ScriptAllowed
	public Object getPropertyName(Object... arrParams) throws Exception
	{
		return WrapPropertyName(arrParams);
	}

	@ScriptAllowed
	public void bind(Object... arrParams)
	{
		bind(false, arrParams);
	}

	/**
	 * Takes two or three arguments; the second names the event, stored lowercased, and an empty
	 * name throws. The first bind for a name creates its handler list; with bFirst, handlers that
	 * came from XML are cleared before this one is added.
	 */
	@Override
	public void bind(boolean bFirst, Object... arrParams)
	{

		Utils.CheckNullParameters("bind" , arrParams);
		Utils.CheckIncorrectParamRange("bind" , arrParams, 2, 3);

		String eventName = StringUtils.SafeToString(arrParams[1],null).toLowerCase();

		if (TextUtils.isEmpty(eventName))
			throw new IllegalArgumentException("bind" + "(): Empty event name");

		EventHolderList list;

		if (mapEvents == null)
		{
			mapEvents = new ConcurrentHashMap<String, EventHolderList>();
			list = new EventHolderList(Utils.ScriptLanguage.JAVASCRIPT);
			mapEvents.put(eventName, list);
		}
		else
		{
			list = mapEvents.get(eventName);
			if (list == null)
			{
				list = new EventHolderList(Utils.ScriptLanguage.JAVASCRIPT);
				mapEvents.put(eventName, list);
			}
		}

		EventHolder holder;

		if (arrParams.length > 2)
		{
			holder = new EventHolder(arrParams[2], arrParams[1], eventName, null, bFirst);
		}
		else {
			holder = new EventHolder(arrParams[1], null, eventName, null, bFirst);
		}

		if (bFirst)
			list.clearEventFromXml();

		list.add(holder);
	}

	/**
	 * Keyed by the events text exactly as given, not lowercased like bind.
	 */
	@Override
	public void bindVbscript(boolean isFirst, String functionName, String events, String elementName)
	{
		EventHolderList list;

		if (TextUtils.isEmpty(events))
			throw new IllegalArgumentException("bind" + "(): Empty event name");

		if (mapEvents == null)
		{
			mapEvents = new ConcurrentHashMap<String, EventHolderList>();
			list = new EventHolderList(Utils.ScriptLanguage.VBSCRIPT);
			mapEvents.put(events, list);
		}
		else
		{
			list = mapEvents.get(events);
			if (list == null)
			{
				list = new EventHolderList(Utils.ScriptLanguage.VBSCRIPT);
				mapEvents.put(events, list);
			}
		}

		if (isFirst)
			list.clearEventFromXml();

		list.add(new EventHolder(functionName, events, null, isFirst));
	}

	/**
	 * The key combines event and element name the same way bindings are stored.
	 */
	@Override
	public EventHolderList getEventCallback(String eventName, String elementName)
	{

		return getEventCallback(Utils.generateEventKey(eventName, elementName));
	}

	@Override
	public EventHolderList getEventCallback(String eventName)
	{
    	if (mapEvents != null && mapEvents.containsKey(eventName))
    		return mapEvents.get(eventName);

		return null;
	}

	/**
	 * Reads fields in writeToParcel's order after the id; everything not in the parcel is
	 * recreated empty, and setOwnerApp later rebuilds the key map from the restored ordered list.
	 */
	private void readFromParcel(Parcel data)
	{
		boolean[] booleanvalues = data.createBooleanArray();
		this.m_bFollowRules = booleanvalues[0];
		this.m_nBrowseLength = data.readLong();
		this.m_nGroupCount = data.readInt();
		this.m_nPropertyCount = data.readInt();
		this.m_nPropIdxOffset = data.readInt();
		this.m_nVersionXml = data.readInt();
		this.m_xmlNode = data.readParcelable(XmlNode.class.getClassLoader());
		this.m_strPk = data.readString();
		this.m_nPkType = data.readInt();
		this.m_lstOrderedList = new Vector<XoneDataObject>(data.createTypedArrayList(XoneDataObject.CREATOR));
		this.m_lstObjectList = new Hashtable<String, XoneDataObject>();
		this.m_lstMacros = data.readParcelable(XoneObjectList.class.getClassLoader());
		this.m_lstVariables = data.readParcelable(XoneObjectList.class.getClassLoader());
		this.m_lstKeyFields = new Vector<String>(data.createStringArrayList());
		this.m_lstFieldMappings = new Hashtable<String, String>();
		this.m_lstProperties = data.readParcelable(XmlNodeList.class.getClassLoader());
		this.m_lstFormulaProps = new ArrayList<String>();
		this.m_lstBitProps = new ArrayList<String>();
		this.m_formulas = new Hashtable<String, IFormulaParser>();
		this.m_lstObjectLru = new Vector<XoneDataObject>();
		this.m_cachePlatformNodes = new HashMap<String, IXmlNode>();
	}

	/**
	 * The id goes first because the Parcel constructor reads it before readFromParcel; any change
	 * to this order must be mirrored there.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(this.UNIQUE_ID);
		dest.writeBooleanArray(new boolean[]{this.m_bFollowRules});
		dest.writeLong(this.m_nBrowseLength);
		dest.writeInt(this.m_nGroupCount);
		dest.writeInt(this.m_nPropertyCount);
		dest.writeInt(this.m_nPropIdxOffset);
		dest.writeInt(this.m_nVersionXml);
		dest.writeParcelable(this.m_xmlNode, flags);
		dest.writeString(this.m_strPk);
		dest.writeInt(this.m_nPkType);
		dest.writeTypedList(this.m_lstOrderedList);
        dest.writeParcelable(this.m_lstMacros, flags);
        dest.writeParcelable(this.m_lstVariables, flags);
        dest.writeStringList(this.m_lstKeyFields);
        dest.writeParcelable(this.m_lstProperties, flags);

	}
	
	/**
	 * Characters PrepareFilter takes as part of the closing text after a field name.
	 */
	private boolean IsClosingToken(char c)
    {
    	if (c == '=' || c == ')' || c == '=' || c == '>' || c == '<' || c == ' ')
    		return true;
    	
    	return false;
    }

	/**
	 * Always 0; the setter keeps nothing.
	 */
	public long getIDOutCurrency() {
		return 0;
	}

	public void setIDOutCurrency(long idCurrency) {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * "Item" is the member scripts call when the collection is used with arguments and no method
	 * name.
	 */
	@Override
	public String getDefaultMethod()
	{
		return "Item";
	}
	

}
