package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import com.pelvera.android.sqlparser.QueryTable;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.exceptions.XoneScriptFailedException;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.scriphelpers.ScriptDebuggerUtils;
import com.pelvera.xml.XmlUtils;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.scripting.vbscript.VbsScript;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable {

    private XoneApplication m_owner;
    private IXmlNode m_xmlNode;
    private String m_strPk;
    private boolean m_bSingleObject;        // Collection containing a single object
    private boolean m_bStringPk;
    private boolean m_bIsSpecial;           // Special collection
    private boolean m_bLocked;
    private boolean m_bDebug;
    private boolean m_bUseRaw;
    private String m_strName;
    private Hashtable<String, XoneDataObject> m_lstObjectList;
    private Vector<XoneDataObject> m_lstOrderedList;
    private Vector<XoneDataObject> m_lstCopyList;
    private Vector<XoneDataObject> m_lstObjectLru;
    private boolean m_bFull;

    private boolean m_bIsClearing;
    private long m_nBrowseOrder;
    private long m_nCurrentIndex;
    private long m_nBrowseLength;
    private boolean m_bFollowRules;
    private ResultSet m_rs;
    private XoneDataObject m_pCurrentItem;
    private boolean m_bDeferredLoad;    // Deferred load of current loaded object
    private SqlParser m_parsedAccessString;

    private IMessageHolder m_messages;

    /**
     * Browsing must end before deleting. If any object fails to delete, the method stops and
     * returns false without clearing, so some objects may already be deleted.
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

    @Override
    public int ObjectIndex(IXoneObject p_obj) {
        // The contains check uses equals, so the loop below finds the same index. The check only
        // allows an early -1.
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

    public boolean BrowseDeleteAll() {
        try {
            if (m_bIsSpecial) return true;

            if (!this.StartBrowse()) {
                return false;
            }
            // The current item is dropped before deleting so it cannot point at a row that is
            // about to be removed.
            this.ClearCurrentItem(true);
            if (!m_rs.EOF()) {
                do {
                    // Deletes row by row while the result set is open. On the first failed delete
                    // it ends the browse and returns false, so earlier deletes stay done.
                    if (!this.DeleteItem(m_rs.getString(this.getIdFieldName()))) {
                        this.EndBrowse();
                        // The flag is set to false only on a failed delete. The success path and
                        // both exception handlers reset it to true, so BrowseDeleteWithNoRules
                        // disables rules for a single call.
                        m_bFollowRules = false;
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
            // An action with no type defaults to runscript. Any other type does nothing and
            // returns null.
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
                    // Javascript includes are loaded into a fresh context, not pCtx. VBScript
                    // includes are added to pCtx's local includes so the action script can use
                    // them.
                    m_owner.LoadJavascriptIncludeFile(strIncludeFile, strIncEncoding, bIncDelay, bIncCompile, new ScriptContext(this));
                } else {
                    VbsScript oScript = this.getOwnerApp().LoadIncludeFile(strIncludeFile, null, "vbscript", strIncEncoding);
                    // A VBScript include that fails to load aborts the whole action.
                    if (oScript == null) throw new XoneScriptFailedException(-1, "Script execution failed in LoadIncludeFile(), file name " + strIncludeFile);
                    pCtx.getLocalIncludes().addElement(oScript);
                }
            }
        }

        // Arguments are bound only when given. They are matched against the action node's
        // declarations.
        if (pArgs != null)
            pCtx.ExtractArguments(xmlNode, pArgs);

        IXmlNodeList xmlList = xmlNode.SelectNodes("script");
        // Only the first script node that resolves is run, and its result is returned. Named
        // scripts are looked up in the collection's own node instead of the action node, and
        // unresolved ones are skipped.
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

    public boolean ExecuteNode(String p_strNode, boolean p_bExecuteObj) throws Exception {
        if (StringUtils.IsEmptyString(p_strNode))
            throw new XoneGenericException(-7788, m_messages.GetMessage("SYS_MSG_COLL_EXECUTENODEFAIL",
                    "CXoneDataCollection::ExecuteNode failed. Missing node name."));

        // With p_bExecuteObj every object is loaded and run in memory. Otherwise the node is run
        // while walking the result set, and the browse is ended on a failed move. A node failure
        // returns without calling EndBrowse.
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
        // Empty or null input is returned unchanged, as is any filter when raw mode is off.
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
            // Qualifying is only needed when the FROM clause joins a second table. A single-table
            // access string returns the filter untouched. If the access string can't be parsed,
            // the loop below still runs.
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

        // Walks the filter one char at a time. Text inside single quotes is copied as is, and any
        // other run of characters is gathered into a token. When a separator follows a token, the
        // token is qualified with QualifyField and the separator run is appended after it.
        for (int ch = 0; ch < nLength; ch++) {
            char cValue = p_strFilter.charAt(ch);

            switch (cValue) {
                case '\'':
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
                    if (bWasParsingToken && !bParsingText) {
                        bWasParsingToken = false;

                        strClosing = new StringBuilder();
                        // Collects the run of separators that ends the token. For "a>=1" the token
                        // "a" is followed by ">=" in strClosing. The loop stops at a space so
                        // spaces go through the next loop.
                        while ((ch < nLength) && (p_strFilter.charAt(ch) != ' ') && (this.IsClosingToken(p_strFilter.charAt(ch)))) {
                            strClosing.append(p_strFilter.charAt(ch));
                            ch++;
                        }

                        while ((ch < nLength) && (p_strFilter.charAt(ch) == ' ')) {
                            strClosing.append(p_strFilter.charAt(ch));
                            ch++;
                        }

                        // Undoes the last increment, because the for loop's ch++ would otherwise
                        // skip the first character after the separators.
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

                        // Steps back so the next pass re-reads this first character of the token
                        // through the bWasParsingToken branch, which appends it.
                        ch--;
                        bWasParsingToken = true;
                    }
            }

            if (bEmbedField) {
                //Si es alguna palabra reservada, no embeber.
                String strValue = strCurrentToken.toLowerCase();

                // Reserved words are appended unqualified. Only these six are recognised, so any
                // other keyword (for example "like" or "null") is still passed to QualifyField.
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

        // A token still open at the end of the string has no separator after it. It is appended
        // unqualified.
        s.append(strCurrentToken);
        return s.toString();
    }

    //TODO: Retorna true, pero destruye las colecciones para que vuelvan a leerse. Revisar.
    private boolean ClearCollection() {
        // Skipped when the collection is locked or a clear is already running, which guards
        // against re-entry. It returns true in every case, even when nothing was cleared or an
        // exception was swallowed.
        if ((!m_bIsClearing) && (!m_bLocked)) {
            try {
                m_bIsClearing = true;
                m_lstObjectList.clear();
                m_lstOrderedList.removeAllElements();
                // The copy list is dropped entirely, not just emptied, so code that checks it for
                // null sees that no copy exists.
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

    private boolean LoadCurrentItem() {
        try {
            if (m_bIsSpecial) {
                m_pCurrentItem = null;
                // A special collection computes its browse length lazily from the ordered list. -1
                // means "not yet computed", and ClearCollection resets it to -1.
                if (m_nBrowseLength < 0) {
                    m_nBrowseLength = m_lstOrderedList.size();
                }

                if ((m_nBrowseLength != 0) && (m_nCurrentIndex >= 0))
                    m_pCurrentItem = this.GetObject((int) m_nCurrentIndex);

                return true;
            } else {
                boolean bClearCurrent = false;
                boolean bEof = false;

                // With deferred load the existing current item is reused and only flagged as
                // current instead of being reloaded from the result set. Without deferred load, or
                // with no current item, a new object is created.
                if ((m_pCurrentItem == null) || (!m_bDeferredLoad))
                    bClearCurrent = true;

                // At EOF or with no open result set the current item is cleared and the call
                // returns true with no item. Callers treat a null current item as the end of the
                // browse.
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

                // m_nBrowseOrder appears to have been advanced already when the row was fetched,
                // so the item gets the zero-based position. For example, the first row has browse
                // order 1 and gets MAP_SYS_ORDER 0.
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

    private void ClearCurrentItem(boolean p_LogicallyDelete, boolean p_ResetLoadedFlag) {
        m_pCurrentItem = null;
    }

    private boolean PrepareSpecialCollection() throws Exception {
        IXmlNode xmlAction = this.GetNode("onprepare");
        if (xmlAction == null)
            return false;
        // The unboxing throws if the action returns null or a non-Boolean. A missing onprepare
        // node returns false.
        return (Boolean) ExecuteCollAction("onprepare");
    }

    public String GenerateRowId() {
        return this.getConnection().GenerateRowId(this.getFixedObjectName());
    }

    public void RegisterObjectKey(XoneDataObject p_pObject) throws Exception {
        if (m_lstOrderedList.contains(p_pObject)) {
            String strId = p_pObject.GetObjectIdString(true);
            // Objects not in the ordered list, or whose id string is "NULL", are not indexed by
            // key.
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

    @Override
    public boolean SaveAll() throws Exception {
        for (int iElement = 0; iElement < m_lstOrderedList.size(); iElement++) {
            if (!m_lstOrderedList.elementAt(iElement).Save())
                return false;
        }
        return true;
    }

    public Object GetCurrentItemValue(String p_strPropertyName) {
        if (m_rs == null) return null;
        try {
            String strPropType = PropType(p_strPropertyName);
            int nType = this.getTypeFromXml(strPropType);
            Object pVal = m_rs.getValue(p_strPropertyName, nType);
            // Only the primary key of a numeric-PK collection is coerced to Long. Every other
            // field, or a string PK, is returned as read.
            if ((!p_strPropertyName.equals(m_strPk)) || (m_bStringPk) || (pVal instanceof  Long))
                return pVal;

            return Long.valueOf(NumberUtils.SafeToLong(pVal));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps an XML property type to the numeric type code passed to ResultSet.getValue. Empty or
     * unknown types fall back to 1. Other types starting with 'N' map to 2, while "N", "NC" and
     * "Z" map to 0, and date and time types map to 3.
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

    public String GenerateRefreshSql(String p_strIdField) throws Exception {
        if (m_bSingleObject) {
            // ##ID## is a placeholder for the object id to be filled in by the caller.
            // Single-object and non-raw collections wrap the access string as subquery "rrss". Raw
            // mode qualifies the id field and merges it into the existing filters.
            return "SELECT * FROM (" + this.getAccessString() + ") rrss WHERE rrss." + p_strIdField + "=##ID##";
        } else if (m_bUseRaw) {
            return this.EmbedFilters(this.QualifyField(p_strIdField) + "=##ID##");
        } else {
            return "SELECT * FROM (" + this.getAccessString() + ") rrss WHERE " + p_strIdField + "=##ID##";
        }
    }

    public String PropetyGroup(String p_pProperty) throws Exception {
        IXmlNode xmlGroup = null;
        String strGroupId = "";
        IXmlNode xmlProp = null;
        String strPlatformName = "";
        IXmlNode xmlPlatform = null;
        String strGroupCaption = "";
        XoneDataCollection pColl = this;

        do {
            // Searches this collection, then each parent collection in turn, for a prop node and
            // then a button node with that name.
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
            // If no collection in the chain defines the group, xmlGroup stays null and the
            // attribute reads below will fail.
            xmlGroup = pColl.GetNode("group", "id", strGroupId);
            if (xmlGroup != null) break;

            pColl = pColl.getParentCollection();
        } while (pColl != null);

        // Ahora buscamos el nombre del grupo para el caption no está localizado
        // Primero comprobamos si existe el caption para la plataforma actual
        strPlatformName = this.getOwnerApp().getPlatform();
        xmlPlatform = null;
        // A platform-specific title takes priority. The code then falls back to the group's title
        // and finally to its name.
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

    @Override
    public String PropertyTitle(String p_pProperty) throws Exception {
        // A title or caption from the field properties takes priority over anything found by
        // searching the XML nodes.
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
        // The node text is used as a caption only for buttons, meaning a button node or a prop of
        // type "B". Plain props with no title fall back to the property name.
        return (!bIsAButton) ? p_pProperty : strCaption;
    }
}
