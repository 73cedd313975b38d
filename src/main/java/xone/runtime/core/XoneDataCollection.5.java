package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.utils.ManualResetEvent;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable {
	private String m_strName;

	private boolean m_bMultipleKey;
	private String m_strPk;
	private int m_nPkType;

	private XoneApplication m_owner;
	private IXmlNode m_xmlNode;
	
	private String m_strConnectionName;
	private XoneConnectionData m_connection;
	private String m_strPrefix;
	private String m_strLinkFilter;
	private String m_strFilter;
	private String m_strLookupMacroName;
	private String m_strSort;
	protected String m_strColorViewField;
	protected String m_strDateFromField;
	protected String m_strDateToField;

	private boolean m_bSingleObject;	
	private String m_strAccessString;
	private String m_strUpdateObject;
	private String m_strParentCollection;
	private String m_strObjectName;
	private boolean m_bParseSQL;
	private boolean m_bUseRaw;
	private String m_strProgId;
	private String m_strClassName;

	private XoneDataCollection m_parent;
	
	private Hashtable<String, XoneDataObject> m_lstObjectList;
	private Vector<XoneDataObject> m_lstOrderedList;
	private XoneObjectList m_lstMacros;
	private Vector<String> m_lstKeyFields;
	private boolean m_bXlatExist;
	
	private int m_nGroupCount;
	private int m_nPropertyCount;
	private long m_nBrowseLength;
	
    private Hashtable<String, String> m_lstFieldMappings;
    private XmlNodeList m_lstProperties;
    protected Hashtable<String, String> m_lstPropTitles;
    protected Hashtable<String, String> m_lstPropTypes;

    protected boolean m_bPropsCollected = false;
    protected ManualResetEvent m_propsCollected;
    protected XoneViewLayoutV2 m_layout;
	
    private boolean m_bCheckOwner;
	private boolean m_bisIndexed;
	private IMessageHolder m_messages;
	
	private List<String> m_lstFormulaProps;
	private List<String> m_lstBitProps;
	private boolean m_bDebug;

	private boolean m_bIsSpecial;
	private int m_nThreshold;
	private long m_nMaxRows;
	private boolean m_bLoadLayouts;
	
	private boolean m_bObjLoadAll;
	private boolean m_bStringPk;
	private boolean m_bHasXlatProps;
	
	private boolean m_bDeferredLoad;
	private boolean m_bVolatile;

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
	
	@Override
	public boolean FieldExists(String strFieldName) throws Exception {	
		IXmlNode xn = m_xmlNode.SelectSingleNode("prop", "name", strFieldName);
		if (xn != null)
			return true;
			
		xn = m_xmlNode.SelectSingleNode("button", "name", strFieldName);
		if (xn != null)
			return true;
		
		// The primary key counts as a field even without a prop node.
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
		// The index is cast to int, so values beyond the int range wrap.
		return GetObject((int) nIndex);
	}

	/**
	 * Indexes past the end return null; negative indexes are read as 0.
	 */
	public XoneDataObject GetObject(int nIndex)
	{
		if (m_lstOrderedList.size() <= nIndex)
			return null;
		
		if (nIndex < 0) 
			nIndex = 0;

		return (XoneDataObject) m_lstOrderedList.elementAt(nIndex);
	}

	public XoneDataObject GetObject(String strID)  throws Exception {
		// An object already held under this key is returned directly. Otherwise it is looked up by
		// the id field, converting the key to a number unless the collection uses string keys.
		Object key = strID;
		if (m_lstObjectList.containsKey(strID))
			return (XoneDataObject) m_lstObjectList.get(strID);

		return GetObject(getIdFieldName(), !m_bStringPk ? 
												NumberUtils.SafeToLongObj(strID) : key);
	}
	
	/**
	 * String keys are quoted, so "12" becomes "'12'". Numeric keys have quotes removed, so "1'2"
	 * becomes "12".
	 */
	private String FormatKeyValue(String strID) {
		if (getStringKey())
			return "'" + strID + "'";
		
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
	
	@Override
	public boolean Reload(IXmlNode xn, boolean bLoadLayouts) throws Exception	{
		// Reloading the same node without layouts does nothing. Otherwise caches are cleared and
		// counters set to -1 before Load runs again on the new node.
		if (!bLoadLayouts && m_xmlNode.equals(xn))
			return true;
		
		m_xmlNode = xn;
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
	    
	    // Cached property values held by the application for this collection would otherwise
	    // survive the reload.
	    m_owner.ClearCollPropValueCache(m_strName);
        
	    return Load();
	}
	
	/**
	 * Loads settings from the collection node. A null node counts as success; an empty name
	 * throws. Returns false only when a declared connection cannot be loaded.
	 */
	public boolean Load() throws Exception {
		if (m_xmlNode == null)
			return true;

		m_strName = m_xmlNode.getAttrValue("name");
		
		if (StringUtils.IsEmptyString(m_strName))	{
			throw new Exception(m_messages.GetMessage("SYS_MSG_COLL_NONAME",
					"Cannot create a collection with an empty name."));
		}

		// Connections declared inside the collection node are registered first, because the
		// "connection" property below may name one of them.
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

		// The raw text is kept to tell "not set" from "false". When not set, raw SQL is used only
		// if the connection reports no subquery support.
		String strUseRaw = CollPropertyValue("userawsql");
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
			m_nPkType = StringUtils.ParseBoolValue(CollPropertyValue("stringkey"), false) ? 1 : 0; 
			// A comma in the key name marks a composite key, for example "ID,LINE".
			if (m_strPk.indexOf(",") != -1)
				m_bMultipleKey = true;
		}

		String strPrefix = CollPropertyValue("object-prefix");
		if( !StringUtils.IsEmptyString(strPrefix) )
			m_strPrefix = strPrefix;
		
		m_strLinkFilter = CollPropertyValue("filter");
		m_strSort = CollPropertyValue("sort");
		m_strLookupMacroName = CollPropertyValue("lookup-macro");
		
		m_strAccessString = CollPropertyValue("sql");
		if (!StringUtils.IsEmptyString(m_strAccessString))
			m_bSingleObject = m_strAccessString.indexOf(' ') == -1;

		m_strProgId = CollPropertyValue("progid");
		m_strClassName = CollPropertyValue("classname");

		m_strParentCollection = CollPropertyValue("inherits");
		// A collection naming itself as parent is treated as having no parent, so that
		// getParentCollection never throws for it.
		if (!TextUtils.isEmpty(m_strParentCollection) && m_strParentCollection.equals(m_strName))
			m_strParentCollection = "";

		String strThreshold = CollPropertyValue("threshold");
		if( !StringUtils.IsEmptyString(strThreshold))
			m_nThreshold = NumberUtils.SafeToInt(strThreshold);
		
		String strMaxrows = CollPropertyValue("maxrows");
		if( !StringUtils.IsEmptyString(strMaxrows))
			m_nMaxRows = NumberUtils.SafeToInt(strMaxrows);

		m_strObjectName = CollPropertyValue("objname");
		// Special collections keep an empty object name; all others default to the collection
		// name.
		if( StringUtils.IsEmptyString(m_strObjectName) && !m_bIsSpecial)
			m_strObjectName = m_strName;
		
		m_strUpdateObject = CollPropertyValue("updateobj");
		
		// Check for translated properties, inherited or own
		if (getParentCollection() != null)
			m_bHasXlatProps = getParentCollection().getHasXlatProperties();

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
		
		LoadIncludeLayoutNodes();
		
		// The layout is built only when both the application and this collection allow layouts.
		// Otherwise properties are still collected, so callers waiting on the property lists are
		// released.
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

		// Include files are loaded last, after connections, properties and layout are in place.
		LoadIncludeFiles();
		
		return true;
	}

    private boolean LoadLayouts() {
    	if (!m_owner.LoadLayouts())
    		return false;
    	
    	return m_bLoadLayouts;
    }
    
    /**
     * Must run before layouts and properties are collected in Load, so merged props, frames and
     * groups are seen by them.
     */
    private void LoadIncludeLayoutNodes() throws Exception {
		// Extract all layout includes and merge them into the collection node
    	IXmlNodeList xnl = m_xmlNode.SelectNodes("include-layout");
    	if (xnl.count() <= 0)
    		return;

    	IXmlNode lastNode = null;
    	
    	// The returned last node is not carried over, so each include-layout element is anchored
    	// at its own position.
    	for (IXmlNode xn : xnl)
    		LoadIncludeLayoutNode(xn, lastNode);    	    	
    }
    
    /**
     * Merges the children of an included layout file into the collection node, placing each one
     * after lastNode so file order is kept. Returns the last node inserted, so a caller can
     * continue from there.
     */
    private IXmlNode LoadIncludeLayoutNode(IXmlNode xn, IXmlNode lastNode) throws Exception {
    	String strLayoutGroup = xn.getAttrValue("group");
    	String strFrameGroup = xn.getAttrValue("frame");
    	
		IXmlNode xnRoot = m_owner.LoadIncludeLayoutFile(xn).getRootNode();
		
		IXmlNodeList xnlProps = xnRoot.getChildNodes();
		if (xnlProps.count() <= 0)
			return lastNode;

		for (int cnt = 0, total = xnlProps.count(); cnt < total; cnt++) {
			
			// The first child goes right after the include-layout node itself, which is removed at
			// the end, so the merged nodes take its place.
			if (lastNode == null)
				lastNode = xn;
			
			IXmlNode xnProp = xnlProps.get(cnt);

			String strNodeName = xnProp.getName();
			
			if (strNodeName.compareTo("prop") == 0 ||
					strNodeName.compareTo("frame") == 0 ||
					strNodeName.compareTo("include-layout") == 0) {
				String strLayout = xnProp.getAttrValue("group");
				String strFrame = xnProp.getAttrValue("frame");
				
				// Children without their own group or frame take them from the include-layout
				// element; explicit values on the child are kept.
				if (TextUtils.isEmpty(strLayout) && !TextUtils.isEmpty(strLayoutGroup))
					xnProp.setAttrValue("group", strLayoutGroup);
				
				if (TextUtils.isEmpty(strFrame) && !TextUtils.isEmpty(strFrameGroup))
					xnProp.setAttrValue("frame", strFrameGroup);
			}
			
			// Nested include-layout nodes are expanded in place and dropped from the included
			// root, so they are never copied into the collection node.
			if (strNodeName.compareTo("include-layout") == 0) {
				lastNode = LoadIncludeLayoutNode(xnProp, lastNode);
				xnRoot.Remove(xnProp);
			}
			else {
				xnProp.setParentNode(m_xmlNode);
				m_xmlNode.InsertAfter(xnProp, lastNode);
				
				lastNode = xnProp;
			}    	    	
    	}
    	
		// The include-layout element is removed only after its content has been inserted, since it
		// serves as the insertion anchor until then.
		m_xmlNode.Remove(xn);
		
		return lastNode;
    }
    	
	private boolean LoadIncludeFiles() throws Exception {
		// Extract all includes and compile them
    	IXmlNodeList xnl = m_xmlNode.SelectNodes("include");    	    	
    	
    	// Holds each include path already processed, so a file listed twice in the collection node
    	// is loaded once.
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
    				    			    				
    			// JavaScript includes are loaded with a script context bound to this collection; a
    			// failure there does not stop the loop, while a failed load of any other language
    			// makes the whole method return false.
    			if (strIncludeType.compareToIgnoreCase("javascript") == 0) {
    				getOwnerApp().LoadJavascriptIncludeFile(strIncludeFile, strEncoding, bDelayCompilation, bCompile, new ScriptContext(this));
    			} else if (m_owner.LoadIncludeFile(strIncludeFile, null, strIncludeType, strEncoding) == null)
    				return false;
    		}
    	}
    	
    	return true;
	}
	
	/**
	 * Only named connections not yet known to the application are loaded; unnamed ones are
	 * skipped.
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
	 * The connection is resolved by name on first use when it was not set during Load.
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
	 * The parent is resolved once by name and cached. A collection naming itself as parent throws.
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
	 * Blocks until properties are collected, using the event when present and polling every 5 ms
	 * otherwise. On interruption the current list is returned as it stands.
	 */
	public XmlNodeList getPropertyList() {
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
	     
	public Hashtable<String, String> getTypeList() {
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
	
	public Hashtable<String, String> getTitleList() {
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
}
