package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.XoneCssRule;
import com.pelvera.xml.XmlUtils;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import xone.interfaces.IRuntimeObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection  implements IRuntimeObject, IFieldProperties, Parcelable, IXoneCollection {
    private XoneApplication m_owner;
    private IXmlNode m_xmlNode;
    private XoneConnectionData m_connection;
    private String m_strName;
    private String m_strPk;
    private int m_nPkType;
    private Hashtable<String, XoneDataObject> m_lstObjectList;

    private String m_strParentCollection;
    private String m_strLookupMacroName;
    private boolean m_bVolatile;
    private boolean m_bStringPk;
    private boolean m_bDebug;

    private IMessageHolder m_messages;

    @NonNull
    @Override
    public String FieldPropertyValue(String strFieldName, String strPropertyName) throws Exception {
        if (TextUtils.isEmpty(strFieldName)){
            throw new IllegalArgumentException("Empty field name passed to XoneDataCollection.FieldPropertyValue(). Collection name: " + getName());
        }

        IXmlNode noAttr = null;
        String strRet = "";

        if (m_xmlNode == null)
            return strRet;

        // Cached values are per collection, node kind and field; a hit, including a cached empty
        // string, returns immediately without re-reading the XML or evaluating it again.
        Hashtable<String, String>propsCache = m_owner.GetCollPropValueCache(m_strName, "prop", strFieldName);

        if(propsCache != null) {
            synchronized (propsCache) {
                // A cached empty string counts as a hit, so a property found nowhere is not
                // searched for again on later calls.
                if(propsCache.containsKey(strPropertyName)) {
                    // Cached values are the raw attribute text, so CheckIfEvaluated is not applied
                    // on a cache hit; only the first lookup goes through it.
                    strRet = propsCache.get(strPropertyName);
                    return strRet;
                }
            }
        }

        // A field is looked up first among prop nodes and then among button nodes, so a prop and a
        // button with the same name resolve to the prop.
        noAttr = m_xmlNode.SelectSingleNode("prop", "name", strFieldName);
        if (noAttr == null) {
            noAttr = m_xmlNode.SelectSingleNode("button", "name", strFieldName);
        }

        // Once the node is found in this collection the parent collection is never consulted, even
        // if every source below yields an empty value.
        if (noAttr != null) {
            final String platform = getOwnerApp().getPlatform();

            // Resolution order is: attribute on the platform-specific child node, attribute on the
            // node itself, the implicit button type, then stylesheet rules, then empty.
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

            // A button with no explicit type attribute reports type "B".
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
                // The type attribute is read before the class loop so rules such as "prop.cls:T"
                // can match; an empty type yields selectors ending in ":".
                String strType = noAttr.getAttrValue("type");

                String strClassValue = noAttr.getAttrValue("class");
                // With no class on the node, the class attribute of the collection's own node
                // applies to all its fields.
                if (StringUtils.IsEmptyString(strClassValue)){
                    strClassValue = m_xmlNode.getAttrValue("class");
                }

                if (!StringUtils.IsEmptyString(strClassValue)) {
                    // Classes are tried last to first, so the rightmost class in the attribute
                    // wins; for each class the most specific selector is tried before the broader
                    // ones.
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

            // The empty result is cached so that misses cost one XML search only.
            if (propsCache != null) {
                synchronized (propsCache) {
                    propsCache.put(strPropertyName, "");
                }
            }

            return "";
        }

        // A field not defined here is delegated to the parent collection, which repeats the whole
        // lookup; a named but unobtainable parent is an error rather than an empty result.
        if (!StringUtils.IsEmptyString(m_strParentCollection)) {
            if (getParentCollection() == null) {
                String errMsg = m_messages.GetMessage("SYS_MSG_COLL_XPROPVALUEFAIL",
                        "{0} failed for collection '{1}'. Cannot get parent collection '{2}'");

                // The message text comes from the message holder keyed by id; the English literal
                // is only the fallback, and placeholders are replaced literally, so a translated
                // message must keep {0}, {1} and {2}.
                errMsg = errMsg.replace("{0}", "CXoneDataCollection::FieldPropertyValue")
                            .replace("{1}", m_strName)
                            .replace("{2}", m_strParentCollection);

                throw new XoneGenericException(-17171, errMsg);
            }
            else {
                return getParentCollection().FieldPropertyValue(strFieldName, strPropertyName);
            }
        }

        // This put is not inside the synchronized block used by every other write to the same
        // cache.
        if (propsCache != null) {
            propsCache.put(strPropertyName, strRet);
        }

        return strRet;
    }

    /**
     * Looks up a property of a node below noRoot; the cache key is the tag path from the enclosing
     * "coll" node down to strXsltTag.
     */
    public String NodePropertyValue(IXmlNode noRoot, String strXsltTag, String strTagName, String strPropertyName) throws Exception {
        IXmlNode noAttr = null;
        String strRet = "";

        if (m_xmlNode == null)
            return strRet;

        // Each ancestor name is prepended, so for noRoot "frame" inside "group" under "coll" with
        // tag "prop", the key becomes "group/frame/prop".
        StringBuilder sbAux = new StringBuilder(strXsltTag);

        IXmlNode node = noRoot;

        // Requires noRoot to have a "coll" ancestor or be one; otherwise the walk reaches a node
        // with no parent.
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
                // The parent receives the same noRoot, which belongs to this collection's XML
                // tree, not the parent's.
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
     * Same lookup order as FieldPropertyValue, but for any tag type directly under this
     * collection's node, matched by its name attribute.
     */
    @Override
    public String NodePropertyValue(String strXsltTag, String strTagName, String strPropertyName) throws Exception {
        IXmlNode noAttr = null;
        // A found node yields a string, and a miss returns "", so null is never returned from this
        // overload.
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

    @Override
    public String GroupPropertyValue(String strGroupId, String strPropertyName) throws Exception {
        IXmlNode noAttr = null;

        if (m_xmlNode == null)
            return "";

        String strRet = null;

        // Groups are matched by their id attribute, not by name.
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
                        // Unlike the prop and node lookups, group values are returned without
                        // CheckIfEvaluated.
                        return strRet;
                    }
                }
            }

            strRet = XmlUtils.GetNodeAttr(noAttr, strPropertyName);

            // For groups the parent collection is consulted even when the group exists here,
            // before stylesheets; a missing parent is silently skipped in this case.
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
     * Searches this collection's XML, then recursively the parent chain; errors fetching a parent
     * are logged and yield null.
     */
    @Override
    public IXmlNode GetNode(String strPath) {
        // Assumes m_xmlNode is set; unlike the property lookups there is no null check here.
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
     * Runs the lookup query and returns the first row as an object, reusing an already-loaded
     * object with the same primary key; returns null when no row matches or the load or add fails.
     */
    private XoneDataObject LookupObject(String strExpression, String value, boolean bEscapeChars)
            throws Exception {
        ResultSet rs = null;
        XoneDataObject xObject = null;

        try {
            // The lookup macro holds the value only while the SQL is prepared and macros are
            // expanded, then is cleared so later queries don't see it.
            if (!StringUtils.IsEmptyString(m_strLookupMacroName)) {
                setMacro(m_strLookupMacroName, value);
            }

            String strQuery = m_connection.PrepareSqlString(strExpression, false, bEscapeChars);
            // Macros are expanded after PrepareSqlString, so the macro values are substituted into
            // the already prepared text.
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

            // Only the first row is used; any further rows are ignored.
            if (!rs.next()) {
                rs.close();
                return null;
            }

            String strKey = null;

            // Composite primary keys are not looked up in the object list
            if (m_strPk.indexOf(",")==-1) {
                Object objValue = rs.getValue(m_strPk, m_nPkType);
                // Keys are normalised the same way the object list is keyed: numeric keys go
                // through SafeToInt so that, for example, a database value of 5.0 and 5 map to the
                // same entry.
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

            // A cached object is reloaded from the row only for volatile collections; otherwise it
            // is returned as it already is, without reading this row.
            if (bCreated || m_bVolatile) {
                bLoaded = xObject.Load(rs);
            } else {
                bLoaded = true;
            }

            // The record set is closed before AddItem, so AddItem never runs while the query is
            // open.
            rs.close();
            if (!bLoaded) {
                return null;
            }

            if (bCreated) {
                // The new object enters the object list only after a successful load, so a failed
                // load leaves the list unchanged.
                if (!AddItem(xObject)) {
                    return null;
                }
            }
        } catch (Exception e) {
            // Closing errors are ignored so that the original exception is what the caller sees.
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
}
