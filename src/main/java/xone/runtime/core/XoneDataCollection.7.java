package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.utils.DataUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable 
{
    private boolean m_bCheckOwner;
	private boolean m_bDebug;
	private boolean m_bFull;
	private boolean m_bHasTopRow;
	private boolean	m_bIsSpecial;
    private boolean	m_bLocked;
    private boolean m_bParseSQL;
    private boolean	m_bSingleObject;
    private boolean m_bStringPk;
    private boolean	m_bUseRaw;
	private Vector<XoneDataObject> m_lstCopyList;
	private long	m_nBrowseOrder;
	private long	m_nCurrentRow;
	private long	m_nMaxRows;
    private XoneDataObject	m_pOwnerObject;
	private XoneDataObject m_pTopRowItem;
	private SqlParser m_parsedAccessString;
	private ResultSet m_rs;
	private String	m_strFilter;
	private String	m_strSort;
	protected Object m_locker = new Object();
    protected boolean m_bPropsCollected = false;
	private XoneApplication	m_owner;
	private String	m_strPk;
    private Hashtable<String, XoneDataObject> m_lstObjectList;
	private Vector<XoneDataObject> m_lstOrderedList;
	private Vector<XoneDataObject> m_lstObjectLru;
	private XoneObjectList m_lstMacros;
	private XoneObjectList m_lstVariables;
	private long	m_nBrowseLength;
    private int	m_nPropIdxOffset;
    private boolean m_bFollowRules;
    private XmlNodeList m_lstProperties;
    private IMessageHolder m_messages;
	protected int m_nVersionXml;
	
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
					// Rewinding throws away the cached top-row item so that it is rebuilt from the
					// new first row.
					if(m_bHasTopRow && m_pTopRowItem!=null) m_pTopRowItem = null;
					break;
				case 4:
					m_nCurrentRow--;
					// Moving back from the first row stays on row 0 rather than going negative.
					if(m_nCurrentRow<0) m_nCurrentRow = 0;
					break;
				case 3:
					bOk = false;
					// With m_nMaxRows set, the cursor stops once that many rows have been read.
					// For example, with m_nMaxRows = 10 and m_nCurrentRow = 10, bOk stays false
					// and next() is not called.
					if (m_nMaxRows > 0) {
						if (m_nCurrentRow < m_nMaxRows) {
							m_nCurrentRow++;
							bOk = m_rs.next();
						}
					} else {
						bOk = m_rs.next();
					}
					// When the cursor runs out, or stops at m_nMaxRows, the record set is closed
					// right away and the collection unregisters itself from the owner's list of
					// open collections.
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
	
	@Override
	public boolean MoveTo(int nRow) throws Exception{
		boolean bReturn = true;
		ClearCurrentItem(true);
		if(m_rs!=null){
			// When the move fails, the record set is closed and dropped. The caller still gets
			// true, but no current item is loaded and later moves find no open record set.
			if(!m_rs.moveTo(nRow)){
				m_rs.close();
				m_rs = null;
				return true;
			} else m_nBrowseOrder = nRow;
		}
		
		// After a successful move the browse order equals nRow, so the item is loaded; a failed
		// move closes the record set and returns true without loading anything.
		if(m_nBrowseOrder >= nRow){
			bReturn = LoadCurrentItem();
		}
		return bReturn;
	}
	private long GetRowCount(){
		long nLength = -1;
		ResultSet rs = null;
		try{
			String strAccess = getAccessString();
			// Special collections without an access string count their in-memory items instead of
			// running a query.
			if (StringUtils.IsEmptyString(strAccess) && m_bIsSpecial) {
				nLength = getCount();
				return nLength;
			}
			String strSql = "";
			boolean bParse = false;
			if (m_bSingleObject) {
				strSql = "SELECT COUNT("+m_strPk+") AS N FROM "+strAccess+" rrss ";
			} else {
				// Grouped queries are wrapped as a subquery, and the filter's WHERE becomes
				// HAVING, so that COUNT counts the groups.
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
					// The count query is built on a copy, so replacing the field list does not
					// change the cached parsed access string.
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
						// Each union branch gets its own COUNT field, because fields cannot be
						// replaced on the union as a whole.
						for(int iQuery = 0; iQuery < qq.getUnionQueries().size(); iQuery++) {
							q = (SqlParser) qq.getUnionQueries().elementAt(iQuery);
							strRows = "COUNT("+QualifyField(m_strPk,q)+")";
							q.getQueryFields().removeAllElements();
							q.AddField(strRows,"N");
						}
						strSql = EmbedFilters(qq, null);
					}	
				}
			}
			strSql = getConnection().PrepareSqlString(strSql, false, bParse);
			// Tabs and line breaks are flattened into spaces so the count SQL is sent and logged
			// as a single line.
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
			while(rs.next()){
				nLength += DataUtils.RsReadLong(rs, "N"); 
				// Union queries return one count row per branch, and these are summed. The total
				// is capped at m_nMaxRows; for example, branch counts 7 and 8 with a limit of 10
				// give 10.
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
	
	@Override
	public boolean EndBrowse()	
	{
		try{
			// EndBrowse needs a connection to cancel pending processes, so a missing connection is
			// reported as an error.
			if (getConnection() == null) {
				String strTmp = m_messages.GetMessage("SYS_MSG_GENERALFAIL","{0} failed. ");
				strTmp = strTmp.replace("{0}", "CXoneDataCollection::GetConnection");
				strTmp += "Cannot find connection "+getConnectionName();
				throw new XoneGenericException(-1900, strTmp);
			}
			getConnection().cancelProcesses(0);
			// Special collections have no record set of their own, so ending a browse just empties
			// them.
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
	
	@Override
	public boolean Clear() 
	{
		// A locked collection keeps its contents. Clear reports success without doing anything.
		if (m_bLocked) return true;
		boolean bReturn = ClearCollection();
		return bReturn;
	}
	
	@Override
	public boolean LoadAll() throws Exception
	{
		// Locked collections are never reloaded. The call succeeds and leaves the current items in
		// place.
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
	        // An owner whose id is the text "NULL" has no saved row to relate to, so the
	        // collection is left empty and the load counts as successful.
	        if (m_bCheckOwner && m_pOwnerObject != null) {
	        	String strVal = m_pOwnerObject.GetObjectIdString(true);
	        	if (strVal.equals("NULL")) return true;
	        }
	        String strAccess = getAccessString();
		    // An empty access string loads nothing unless the connection accepts empty queries.
		    if (StringUtils.IsEmptyString(strAccess) && !getConnection().acceptsEmptyQueries() ) return true;
	        strSql = "";
	    	boolean bEngine = false;
			if (m_bParseSQL) { 
				if (m_bSingleObject) {
					strSql = "SELECT * FROM " + strAccess + " rrss";
				} else if (!m_bUseRaw) {
					strSql = "SELECT * FROM (" + strAccess + ") rrss";
				}
		    	// The prefiltered engine check only applies to raw, non-single-object SQL; every
		    	// other case passes false.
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

			// Pending work on the connection is cancelled before the new record set is opened.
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
			        // MAP_SYS_ORDER is zero-based and follows the order of rows in the result set,
			        // even though nOrder starts at 1.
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
				// The id string is computed before AddItem, which presumably stores the object
				// under that id.
				pNewObj.GetObjectIdString();	
				AddItem(pNewObj);
				nOrder++;
			}
			rsTmp.close();
			// m_bFull is set only after every row loads; any failure leaves it false, because it
			// was reset at the start.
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
	
	public XoneDataObject FindObject(String strFilter) throws XoneGenericException{
		try{
            getOwnerApp().ClearError();
            // An empty filter returns null straight away and never queries the database.
            if (StringUtils.IsEmptyString(strFilter)) return null;
			String strCondition = ApplyFilters(false);
			String strWhere = strCondition;
			if (!StringUtils.IsEmptyString(strCondition))
				strWhere = " AND (" + strCondition + ")";
			// The caller's filter comes first, and the collection's own filters are appended with
			// AND inside parentheses.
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

	@Override
	public boolean DeleteItem(String strObjectId) throws Exception
	{
        XoneDataObject pObj = get(strObjectId);
        if (pObj != null){
        	pObj.setFollowRules(m_bFollowRules);
        	// For special collections the object is only dropped from memory; DeleteObject is
        	// never called. If the delete fails, the item stays in the collection.
        	if (!m_bIsSpecial && !pObj.DeleteObject()) return false;
 			RemoveItem(strObjectId);
        }
	    return true;
	}
	
	@Override
	public boolean DeleteItem(int nIndex) throws Exception
	{
		XoneDataObject pObj = null;
        if (nIndex >= 0 && nIndex < m_lstOrderedList.size()) {
        	pObj = (XoneDataObject) m_lstOrderedList.elementAt(nIndex);
        	if (!m_bIsSpecial) {
	        	pObj.setFollowRules(m_bFollowRules);
	        	if (!pObj.DeleteObject()) return false;
        	}
	        return RemoveItem(nIndex);
        }
		return true;
	}
	
	@Override
	public boolean RemoveItem(int nIndex) throws Exception{
		// Any removal throws away the copy list, so it is never served with stale contents.
		if (m_lstCopyList != null) {
			m_lstCopyList.removeAllElements();
			m_lstCopyList = null;
		}
		if (nIndex >= 0 && nIndex < m_lstOrderedList.size()) {
			XoneDataObject pObj = (XoneDataObject) m_lstOrderedList.elementAt(nIndex);
			// Removal by index does not touch the LRU list, unlike removal by id.
			m_lstOrderedList.removeElement(pObj);
			String  strIdObj = pObj.GetObjectIdString();
			if (!TextUtils.isEmpty(strIdObj) && m_lstObjectList.containsKey(strIdObj)) {
				m_lstObjectList.remove(strIdObj);
			}
		}
		// Special collections have no query to count from, so their browse length follows the
		// in-memory list.
		if (m_bIsSpecial) {
			m_nBrowseLength = m_lstOrderedList.size();
		}
		// After a removal the collection no longer matches its source query, so it is marked as
		// not full.
		m_bFull = false;
		return true;
	}
	
	@Override
	public boolean RemoveItem(String strObjectId)
	{
		XoneDataObject pObj = null;
		if (m_lstCopyList != null) {
			m_lstCopyList.removeAllElements();
			m_lstCopyList = null;
		}
			if (m_lstObjectList.containsKey(strObjectId)) {
				pObj = (XoneDataObject) m_lstObjectList.get(strObjectId);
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
	
	@Override
	public XoneDataCollection CreateClone() throws Exception
	{
	    XoneDataCollection pNew = new XoneDataCollection(this, "", m_nVersionXml);
	    // The clone is loaded first, and sort, filter, macros and variables are copied afterwards.
	    // If loading fails, the caller gets null.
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
	public boolean CopyContents(boolean bLoaded, XoneDataCollection pOrigin) throws XoneGenericException {
		try {
	    	Clear();
	    	XoneDataObject pNewObj;
	        // Clear runs first, so when the collection is locked the cloned items are added on top
	        // of the items it already holds.
	        for(int i=0;i<pOrigin.getCount();i++) {
	        	pNewObj = pOrigin.get(i).Clone(bLoaded);
	            if (pNewObj != null) {
	            	pNewObj.setOwnerCollection(this);
	                // Copying stops at the first item AddItem refuses. Items added before it stay
	                // in the collection.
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
	
	@Override
	public String Group(int nIndex){
		IXmlNodeList lstGroups = GetNodeList("group");
		IXmlNode pNode = null;
		if (nIndex < lstGroups.count()) pNode = lstGroups.get(nIndex);
		if (pNode != null) return XmlUtils.GetNodeAttr(pNode, "name");
		return null;
  	}
	@Override
	public String PropVisibility(String strPropName) throws Exception{
		String strVis = FieldPropertyValue(strPropName, "visible");
		// An empty or "true" visibility maps to "1", and "false" maps to "0". Any other value,
		// such as an expression, is returned unchanged.
		if (StringUtils.IsEmptyString(strVis) || strVis.equals("true")) return "1";
		if (strVis.equals("false")) return "0";
      	return strVis;
  	}
	@Override
	public String PropertyName(int nIndex) throws Exception
	{
		// Indexes below m_nPropIdxOffset belong to the parent collection. The rest are offset into
		// this collection's own property list, which is collected on first use under m_locker.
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
    		// Only values without a "redef" attribute are counted, and the parent's count is
    		// added, so redefinitions are not counted twice.
    		if(StringUtils.IsEmptyString(strRedef)) nCount++;
    	}
		if(getParentCollection()!=null) nCount += getParentCollection().FieldPropValueCount(strPropName, strValueName);
      	return nCount;
  	}

	@Override
	public String PropType(String strPropName) throws Exception
	{
      	String strType = FieldPropertyValue(strPropName, "type");
      	// The primary key's type comes from m_bStringPk and overrides any declared type. Any other
      	// property with no type defaults to "T".
      	if (strPropName.equals(m_strPk)) {
      		strType = (!m_bStringPk) ? "N" : "T";
      	}
      	return StringUtils.IsEmptyString(strType) ? "T" : strType;
	}
	
	public boolean IsMappedField(String strPropName){
		if (StringUtils.IsEmptyString(strPropName)) return false;
		// Mapped fields are recognised by their prefix
		if (strPropName.length() > 4 && strPropName.startsWith("MAP_")) return true;
      	String strLinkedTo = null;
      	// A failed lookup is treated as having no linkedto value, so the field counts as not
      	// mapped.
      	try{strLinkedTo = FieldPropertyValue(strPropName, "linkedto");}catch(Exception ex1){}
		return !StringUtils.IsEmptyString(strLinkedTo);
	}
}
