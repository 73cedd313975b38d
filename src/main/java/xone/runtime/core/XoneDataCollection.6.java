package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.runtime.helpers.CollectionHelpers;
import xone.utils.ManualResetEvent;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable
{
	private static final String SQL_BLOCK_KEY = "##";
	private final static String VIRTUAL_FILTER_KEY = SQL_BLOCK_KEY + "FILTER" + SQL_BLOCK_KEY;
	private final static String VIRTUAL_LINKFILTER_KEY = SQL_BLOCK_KEY + "LINKFILTER" + SQL_BLOCK_KEY;
	private final static String VIRTUAL_ACCESSSTRING_KEY = SQL_BLOCK_KEY + "ACCESS_STRING" + SQL_BLOCK_KEY;
	private final static String VIRTUAL_ROWID_KEY = SQL_BLOCK_KEY + "ROWID" + SQL_BLOCK_KEY;
	private static final String VIRTUAL_BIT_KEY = SQL_BLOCK_KEY + "BIT" + SQL_BLOCK_KEY;

	protected Object m_locker = new Object();

	protected boolean m_bPropsCollected = false;

	private XoneApplication m_owner;
	private XoneDataObject m_pOwnerObject;
	private IXmlNode m_xmlNode;
	private boolean m_bDebug;
	private String m_strName;

	private String m_strProgId;
	protected String m_strColorViewField;
	protected String m_strDateFromField;
	protected String m_strDateToField;
	private XoneObjectList m_lstMacros;
	private IMessageHolder m_messages;
	private String m_strLinkFilter;
	private String m_strSort;
	private XoneObjectList m_lstVariables;
	private String m_strFilter;
	private int m_nPropertyCount,
			m_nGroupCount;

	private boolean m_bIsSpecial;
	private boolean m_bHasXlatProps;
	private XmlNodeList m_lstProperties;
	private Vector<XoneDataObject> m_lstCopyList;
	private Vector<XoneDataObject> m_lstOrderedList;

	private long
			m_nCurrentIndex,
			m_nBrowseLength,
			m_nBrowseOrder;

	protected int m_nVersionXml;
	protected ManualResetEvent m_propsCollected;

	private ResultSet m_rs;
	private boolean m_bSingleObject;
	private String m_strUpdateObject;
	private String m_strObjectName;
	private String m_strAccessString;
	private SqlParser m_parsedAccessString;
	private boolean m_bParseSQL;
	private boolean m_bUseRaw;
	private Hashtable<String, String> m_lstFieldMappings;
	private int m_nPropIdxOffset;
	private boolean m_bObjLoadAll;
	private String m_strPk;
	private long m_nCurrentRow;

	@Override
	@ScriptAllowed
	public int getPropertyCount() throws Exception{
		// -1 means not yet computed, so the total, including the parent's offset, is worked out
		// once and cached until it is reset.
		if (m_nPropertyCount != -1) {
			return m_nPropertyCount;
		}
		int nResult = m_lstProperties.count();
		// An empty list is only re-read while properties have not been collected, so a collection
		// with no properties does not rescan its XML on every call.
		if(nResult == 0 && !m_bPropsCollected){
			nResult = CollectCollProperties();
		}

		// Child properties are numbered after the parent's. For example, a parent with 5
		// properties and a child with 3 gives an offset of 5 and a count of 8.
		if (getParentCollection() != null) {
			m_nPropIdxOffset = getParentCollection().getPropertyCount();
			nResult += m_nPropIdxOffset;
		}

		m_nPropertyCount = nResult;

		return m_nPropertyCount;
	}

	/**
	 * Only the first "group" child decides the layout: if it has children the file uses version 2,
	 * otherwise version 1. Any later groups are not inspected.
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
	 * Walks the tree recursively and flattens every prop or button into m_lstProperties, tagging
	 * each with the group and frame it sits under. nDepth is passed down but not read here.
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

				// Nodes carrying a "redef" attribute are left out of the property list.
				if(StringUtils.IsEmptyString(strAux)){
					synchronized (m_lstProperties) {
						// Properties outside any group are assigned to group "1".
						item.setAttrValue("group", !TextUtils.isEmpty(strGroup)? strGroup: "1");
						if(!TextUtils.isEmpty(strFrame))
							item.setAttrValue("frame", strFrame);
						m_lstProperties.addNode(item);
					}

					// The first property flagged colorview, datefrom or dateto wins; later flags
					// are ignored once a field name is set.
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
				// A group starts a new group id and clears the frame, so frames do not carry
				// across groups.
				ReadCollPropertiesV2(item,
						item.getAttrValue("id"), "", nDepth+1);

			} else if(strFindName.equals("frame")){
				// A frame node is tagged like a property, then its name becomes the frame for
				// everything nested inside it.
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

		// The flag and the event are set by every recursive call, not just the outermost one, so
		// waiters may be released before the whole tree has been read.
		m_bPropsCollected = true;
		if(m_propsCollected != null)
			m_propsCollected.set();

		return m_lstProperties.count();
	}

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

	private int CollectCollProperties(){

		synchronized (m_locker) {
			// The list is replaced rather than cleared, so a caller holding the old list keeps its
			// contents.
			m_lstProperties = new XmlNodeList();
			if (m_nVersionXml == 2) {
				return ReadCollPropertiesV2(m_xmlNode, "", "", 0);
			} else {
				return ReadCollPropertiesV1();
			}
		}
	}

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


	@ScriptAllowed
	public String getDevelopedAccessString() throws Exception{

		String strAux;
		String strRes = getAccessString();
		if(StringUtils.IsEmptyString(strRes))
			return null;

		// Single objects are wrapped as a table name; other queries are wrapped as a subquery so
		// the filters can be appended. In raw mode the filters are embedded instead.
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

		// Block keys are expanded before macros are evaluated, so a macro value that contains "##"
		// is not expanded again here.
		return EvaluateAllMacros(PrepareSqlString(strRes, false,
				IsSqlPrefiltered()));
	}

	public String getUpdateIdFieldName() {
		String strReturn = CollPropertyValue("updateidfieldname");
		if(StringUtils.IsEmptyString(strReturn))
			strReturn = m_strPk;
		return strReturn;
	}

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

	@Override
	@ScriptAllowed
	public void setMacro(String strKey, String strValue){
		if(strValue == null)
			strValue = "";
		m_lstMacros.put(strKey, strValue);
		// A cached parse of the access string goes stale once a macro it mentions changes, so it
		// is dropped and has to be parsed again.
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

	@Override
	@ScriptAllowed
	public void setVariables(String strKey, Object variable){
		// Passing null removes the variable, so getVariables returns null afterwards either way.
		if (variable == null) {
			if (m_lstVariables.containsKey(strKey))
				m_lstVariables.remove(strKey);
		}else {
			m_lstVariables.put(strKey, variable);
		}
	}

	@ScriptAllowed
	public void doSort(Object... args) {
		Utils.CheckIncorrectParamRange("DoSort", args, 0, 1);
		String strSort = StringUtils.SafeToString(args, 0, m_strSort);

		// The first sort or search keeps a snapshot of the unfiltered order; later searches index
		// into that snapshot and not into the current view.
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

	@NonNull
	private Object DoSearch(Object[] args) {
		CheckNullParameters("DoSearch", args);
		// Accepts one argument (the search text, using the collection name as the database) or two
		// (database, then text).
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
			// Indexes returned by the search that fall outside the snapshot are skipped rather
			// than failing.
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

	public String PrepareSqlString(String strCommand, boolean bEditCommand,
								   boolean bPreFiltered) throws Exception{
		if(StringUtils.IsEmptyString(strCommand))
			return strCommand;
		// Nothing to expand, so the connection and owner are never consulted.
		if (strCommand.indexOf(SQL_BLOCK_KEY) == -1)
			return strCommand;

		if(getConnection() == null)
			return strCommand;

		// The keys are substituted in a fixed order, and the method returns as soon as no "##" is
		// left, which skips the connection-level and application-level passes.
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

		// The BIT key is handled after the connection pass, and any keys still left are passed to
		// the application.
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

	public boolean StartBrowse(boolean bCount) throws Exception{
		// Special collections come from an in-memory list. If PrepareSpecialCollection returns
		// false, the list is browsed directly and no recordset is opened.
		if(!m_bIsSpecial){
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
			// An empty query ends the browse as a success with no recordset when the connection
			// cannot run empty queries.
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

				// Only raw, non-single queries pass the prefiltered flag to the connection; every
				// other path uses false.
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

			// -1 marks the length as unknown. Rows are counted only when requested and at least
			// one row exists.
			if (!bCount || m_rs.EOF())
				m_nBrowseLength = -1;
			else
				m_nBrowseLength = GetRowCount();

			// An empty result closes the recordset and returns false without registering the
			// collection as open.
			if (!MoveFirst()) {
				m_rs.close();
				m_rs = null;
				return false;
			}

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

	@Override
	public boolean MoveFirst() throws Exception{
		// m_nBrowseOrder is a 1-based position, and -1 after MoveLast.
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
		m_nBrowseOrder++;

		if(m_bIsSpecial){
			m_nCurrentIndex++;
			// In special mode, moving past the end sets the index to -1 before the item is loaded.
			if(m_nCurrentIndex >= m_nBrowseLength)
				m_nCurrentIndex = -1;
			return LoadCurrentItem();
		}

		// 3 = next
		return MovePtr(3);
	}

	@Override
	public boolean MoveLast() throws Exception{
		m_nBrowseOrder = -1;

		if(m_bIsSpecial){
			// An empty special list stays at index 0 instead of going to -1.
			m_nCurrentIndex = (m_nBrowseLength > 0)? m_nBrowseLength-1: 0;
			return LoadCurrentItem();
		}

		// 2 = last
		return MovePtr(2);
	}

	public boolean MovePrevious() throws Exception{
		m_nBrowseOrder--;
		// The position never goes below 1, even after MoveLast set it to -1.
		if(m_nBrowseOrder < 1)
			m_nBrowseOrder = 1;

		if(m_bIsSpecial){
			// At index 0, stepping back stays at 0.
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

	public String MapField(String strFieldName, boolean bQuote){
		if(StringUtils.IsEmptyString(strFieldName))
			return strFieldName;

		if(m_lstFieldMappings.containsKey(strFieldName))
			strFieldName=m_lstFieldMappings.get(strFieldName);

		// Quoting applies only when it is requested and the mapped name contains a space.
		if(strFieldName.indexOf(' ') != -1 && bQuote)
			strFieldName = getConnection().QuoteFieldName(strFieldName);
		return strFieldName;
	}

}
