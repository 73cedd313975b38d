package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.XoneCssRule;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

import xone.interfaces.IRuntimeObject;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, Parcelable, IFieldProperties, IXoneCollection {
    private boolean m_bParseSQL;
    private boolean m_bSingleObject;
    private boolean m_bUseObjectsInRestore;
    private boolean m_bUseRaw;
    private XoneConnectionData m_connection;
    private XoneDataObject m_pOwnerObject;
    private SqlParser m_parsedAccessString;
    private ResultSet m_rs;
    private String m_strFilter;
    private String m_strLinkFilter;
    private String m_strLookupMacroName;
    private String m_strName;
    private String m_strParentCollection;
    private Integer m_zero = 0;
    private XoneApplication m_owner;
    private IXmlNode m_xmlNode;
    private IMessageHolder m_messages;
    private HashMap<String, IXmlNode> m_cachePlatformNodes;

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
        // Returns the input unchanged when it is null or empty, so callers may get null back.
        String sRdo = sSort;
        if (StringUtils.IsEmptyString(sSort))
            return sRdo;

        sSort = sSort.trim();
        if (StringUtils.IsEmptyString(sSort))
            return sSort;

        int nLen = sSort.length();
        // Scans character by character; any term whose text reaches a '%', '$' or '#' is cut from
        // that character up to the next comma, together with a comma just before it. Example:
        // "a,%b,c" becomes "a" + "c" = "ac", because the comma after the macro term is consumed
        // too.
        for (int ix = 0; ix < nLen; ix++) {
            String sStr = sSort.substring(ix, ix + 1);
            if (sStr.equals("%") || sStr.equals("$") || sStr.equals("#")) {
                int nPos = sSort.indexOf(",", ix);
                // No later comma means the macro term is the last one, so everything from it (and
                // a comma right before it) is dropped and the result is returned at once, skipping
                // the raw-query qualification below.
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
                    // Restarts the scan from the beginning because the string has shrunk; ix
                    // becomes 0 after the loop increment.
                    ix = -1;
                }
            }
        }

        sSort = sSort.trim();
        sRdo = sSort;
        if (StringUtils.IsEmptyString(sSort))
            return sRdo;

        // Field qualification applies only to raw, non-union queries; union queries keep the sort
        // text as written.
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
                // A space or comma ends the current word; a run of following spaces is collected
                // into the separator so it can be copied after the qualified field.
                if (ch == ' ' || ch == ',') {
                    if (bInField) {
                        bInField = false;
                        bQualifyField = true;
                        sSpaces = sSort.substring(ixf, ixf + 1);

                        while (ixf < nLen) {
                            // Reads one character past ixf; this relies on a separator never being
                            // the last character, which holds because the text was trimmed and a
                            // trailing comma is not expected.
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
                        // Steps back one character so the first character of the word is read
                        // again with bInField set and added to sFieldName.
                        ixf--;
                        bInField = true;
                    } else {
                        sFieldName = sFieldName + ch;
                    }
                }

                if (bQualifyField) {
                    bQualifyField = false;
                    String sSm = sFieldName.toLowerCase();
                    // ASC and DESC keywords are case-insensitive and are passed through without
                    // qualification.
                    if (!sSm.equals("asc") && !sSm.equals("desc")) {
                        sFieldName = QualifyField(sFieldName);
                    }
                    
                    // Collapses doubled spaces and doubled commas in the collected separator
                    // before it is appended.
                    if (sSpaces.indexOf("  ") != -1)
                        sSpaces = StringUtils.Replace(sSpaces, "  ", " ");

                    if (sSpaces.indexOf(",,") != -1)
                        sSpaces = StringUtils.Replace(sSpaces, ",,", ",");

                    sKey = sKey + sFieldName + sSpaces;
                    sSpaces = sFieldName = "";
                }
            }

            // Flushes the final word, which has no trailing separator to trigger qualification
            // inside the loop.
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
     * When no filter is given, the collection's link and user filters are used; when no parser is
     * given, the collection's parsed access string is used, and it is parsed on first use.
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

        // With no filter at all, the SQL is regenerated from the parser unchanged.
        if (StringUtils.IsEmptyString(sFilter))
            return pSql.RegenerateSql();

        // Works on a copy so that the cached parsed access string keeps its original WHERE and
        // HAVING clauses.
        SqlParser pNewSql = new SqlParser(pSql);
        if (!pNewSql.CopyData(pSql)) {
            String sError = m_messages.GetMessage("SYS_MSG_COLL_EMBEDFILTERFAIL", "{0} failed. Error embedding filters in collection '{1}'");
            sError = sError.replace("{0}", "CXoneDataCollection::EmbedFilters");
            sError = sError.replace("{1}", m_strName);
            throw new XoneGenericException(-1279, sError);
        }

        // In a union query, the filter is ANDed into every branch's WHERE clause; an existing
        // condition is put in parentheses first so that its ORs do not bind to the filter.
        if (pNewSql.getIsUnionQuery()) {
            for (int ix = 0; ix < pNewSql.getUnionQueries().size(); ix++) {
                SqlParser pUnionSql = (SqlParser) pNewSql.getUnionQueries().elementAt(ix);
                String sConditions = pUnionSql.GetWhereSentence();
                String sOutSentence = (!StringUtils.IsEmptyString(sConditions))
                        ? "(" + sConditions + ") AND " + sFilter
                        : sFilter;

                pUnionSql.SetWhereSentence(sOutSentence);
            }
        } else {
            String sOutSentence = "";
            // Grouped queries receive the filter in HAVING, and the WHERE clause is emptied;
            // otherwise the filter goes to WHERE and HAVING is emptied.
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
     * Combines the link filter and the collection filter as "(link) AND (filter)"; with bWhere
     * set, the result is wrapped as " WHERE (...) ". Returns "" when neither filter is set.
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
            // Order matters: collection and identity macros are expanded first, then the date
            // macros, then all other macros, and finally the SQL string is prepared through the
            // owner object when there is one.
            sAux = DevelopCollFilters(sAux);
            sAux = DevelopFilterMacros(sAux);
            sAux = EvaluateAllMacros(sAux, true);

            XoneDataObject pObj = m_pOwnerObject;
            if (pObj != null) {
                sFilter = pObj.PrepareSqlString(sAux);
            } else {
                sFilter = PrepareSqlString(sAux, false, false);
            }

            // Runs at most once because of the break. Remaining "##" macros get one more
            // evaluation pass through the owner object's collection.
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

    private String DevelopFilterMacros(String sSql) {
        String sRdo = sSql;

        if (StringUtils.IsEmptyString(sRdo)) {
            return sRdo;
        }

        // Returns early unless a "##NOW" macro is present.
        if (sRdo.indexOf("##") == -1 || sRdo.indexOf("##NOW") == -1) {
            return sRdo;
        }

        Calendar pDate = Calendar.getInstance();

        // ##NOW_TIME## keeps the current time and must be replaced before the calendar's time is
        // zeroed; ##NOW## and ##NOW_NOTIME## both receive the date with its time zeroed.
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

    private String DevelopCollFilters(String sSql) throws Exception {
        String sRdo = sSql;

        if (sSql.indexOf("##") == -1) {
            return sSql;
        }

        // Company and user macros are expanded only when a current company exists; otherwise they
        // are left in the SQL as they are.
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

                    // A single id becomes "=id"; a list containing a comma or a space becomes " IN
                    // (list) ". Example: "3" gives "=3", and "3,4" gives " IN (3,4) ".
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

                // Replacements match the "=" before each macro, so a macro is rewritten only when
                // written as "=##X##"; with no user collection, "=##USERIDCOLL##" becomes " IS
                // NULL".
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

                // Every double quote in the filter is turned into a single quote at this step,
                // which affects the whole string and not only the macros.
                sRdo = StringUtils.Replace(sRdo, "\"", "'"); // Return quote char
                long lUsuario = NumberUtils.SafeToLong(pCurrEnt.GetRawPropertyValue("MAP_IDCURRENTUSER"));
                // A current user of 0, or one that cannot be parsed, maps to " IS NULL" rather
                // than "=0".
                sId = (lUsuario == 0) ? " IS NULL" : ("=" + lUsuario);
                sRdo = StringUtils.Replace(sRdo, "=##USERID##", sId);
            }
        }

        if (sRdo.indexOf("##MID##") != -1) {
            // ##MID## is replaced only while the connection is replicating; otherwise it stays in
            // the SQL.
            if (m_connection.getIsReplicating()) {
                sRdo = StringUtils.Replace(sRdo, "##MID##", "'" + m_connection.getMID() + "'");
            }
        }

        if (sRdo.indexOf("##ID##") != -1) {
            XoneDataObject pObj = m_pOwnerObject;

            if (pObj != null) {
                String sId = pObj.GetObjectIdString(true);

                // An owner object whose id string is "NULL" gives " IS NULL", because "=NULL"
                // would never match.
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

    @Override
    public IXmlNodeList GetNodeList(String sElement) {
        // Unlike the other lookups, this one has no check for a missing XML node before it is
        // used.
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

    @Override
    public IXmlNodeList GetNodeList(String sElement, String sAttrName, String sAttrValue) {
        IXmlNodeList nodeList = m_xmlNode.SelectNodes(sElement, sAttrName, sAttrValue);
        // With a parent collection, local nodes come first, and parent nodes are added only when
        // no local node has the same key ("id" for groups, "name" for everything else). An empty
        // local result is replaced wholesale by the parent's list.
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

    @Override
    public String CollPropertyValue(String sPropName) {
        // Properties already known to be undefined return "" at once, so the XML, stylesheet and
        // parent lookups are not repeated.
        Set<String> set = m_owner.GetCollPropUndefinedValues(m_strName);
        String sRdo = "";

        if (set != null && set.contains(sPropName))
            return sRdo;

        Hashtable<String, String> table = m_owner.GetCollPropValueCache(m_strName);
        if (table != null && table.containsKey(sPropName)) {
            sRdo = table.get(sPropName);
        } else {
            // ##DBMS## is answered by the connection and is never cached.
            if (sPropName.equals("##DBMS##")) {
                return getConnection().getDbmsTag();
            }

            String sPlatform = m_owner.getPlatform();
            IXmlNode pPNode = null;

            // Lookup order: the platform-specific node, then the collection node's own attribute,
            // then stylesheet rules ("coll.class", ".class", "coll"), then the parent collection.
            // Platform nodes are cached per platform, including a null result.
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
                // A value found in the parent collection is returned without being cached here;
                // only a value not found anywhere is recorded as undefined.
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
     * Runs a single-key search and moves the cursor to the first row; the caller must check
     * whether a row exists.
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

    private String GenerateSearchSql(String sql) throws Exception {
        String sNewSql = sql;

        // Raw collections embed the key condition into the parsed query. If the query is not
        // parsed, the raw access string is used and the key condition is dropped. Parse failure or
        // an SQL type of 0 gives "".
        if (m_bUseRaw) { // No XoneEntity. Must be embedded filters & generate new query
            if (!m_bParseSQL) { // not parsed...we cannot assume anything
                sNewSql = getAccessString();
            } else { // parsed an generated
                if (m_parsedAccessString == null) {
                    if (!ParseAccessString()) {
                        return "";
                    }
                }

                if (m_parsedAccessString == null || m_parsedAccessString.GetSqlType() == 0) {
                    return "";
                }

                sNewSql = EmbedFilters(sql);
            }
        } else {
            // Non-raw access strings are wrapped with the alias rrss: a single object is treated
            // as a table name, and anything else is used as a subquery.
            if (m_bSingleObject) {
                sNewSql = "SELECT * FROM " + getAccessString() + " rrss WHERE " + sql;
            } else {
                sNewSql = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + sql;
            }
        }

        return sNewSql;
    }

    private String GenerateKeySearch(String sFieldName, Object oValue) throws Exception {
        String sRdo = "";

        String sQualifiedName = QualifyField(sFieldName);

        // Id fields use key formatting. For a numeric linked field, a value of 0 also matches
        // NULL, so "f=0" becomes "((f=0) OR (f IS NULL))"; a value that fails conversion is
        // ignored.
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

            // With a lookup macro name set, the collection filters are left out of the key search.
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
}
