/*
 * Represents one element of an XML-like tree: a name, text, attributes, event names and an ordered
 * list of child nodes, with lookups by tag and attribute. Alongside m_children, each node keeps
 * m_childrenNodes, an index of its direct children keyed by formatKey. AddPropToRoot fills fast
 * caches on the nearest "coll" ancestor with the "prop", "frame", "contents" and other nodes that
 * addChild and addToCache pass up to it. The Select methods answer from those caches first and
 * otherwise scan the direct children. m_allChildren is a lazily built copy of the child list that
 * addChild, the insert methods, Remove and replaceChild reset.
 */
package com.pelvera.xml;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAttributes;
import com.pelvera.pull.XoneAttributesImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import xone.utils.StringUtils;

/**
 * Concrete subclasses supply clone and a static CREATOR field; the Parcel constructor finds
 * CREATOR by reflection on the runtime class and uses it to read the children.
 */
public abstract class XmlNode implements IXmlNode, Serializable, Parcelable {
    private static final long serialVersionUID = 5009966220209540301L;

    protected String m_strName;
    protected String m_strText;

    protected IXmlDocument m_doc;
    protected IXmlNode m_parent;
    protected ArrayList<IXmlNode> m_children;
    protected IXoneAttributes m_attrs;
    protected ArrayList<String> lstEvents;
    /**
     * Lazily built list returned by getChildNodes; null means it must be rebuilt from m_children
     * on the next call.
     */
    protected IXmlNodeList m_allChildren;

    /**
     * Index of direct children by formatKey(tag, attribute name, value), filled only when both the
     * attribute name and value are non-empty, and emptied entirely by replaceChild.
     */
    protected LinkedHashMap<String, IXmlNode> m_childrenNodes;
    /**
     * Fast caches filled through addFastChild and created on first use, so each stays null until a
     * node of its kind arrives.
     */
    protected LinkedHashMap<String, IXmlNode> m_cachePropNodes;
    protected LinkedHashMap<String, IXmlNode> m_cacheContainersNodes;
    protected LinkedHashMap<String, IXmlNode> m_cacheOtherNodes;

    /**
     * Builds the key used by the index and the fast caches, e.g. ("prop", "name", "ID") gives
     * "##prop##name##ID##"; splitting that on "##" yields "", "prop", "name", "ID", which the
     * Parcel constructor relies on.
     */
    @NonNull
    public static String formatKey(String tag, String attr_name, String attr_value) {
        return "##" + tag + "##" + attr_name + "##" + attr_value + "##";
    }

    /**
     * Walks up from item through parent links until a node named "coll" is found and registers
     * node in its fast caches; with no "coll" ancestor the node is not cached. The walk starts at
     * the receiving node, so that node's parent chain must already be linked for a child to reach
     * the "coll" above it.
     */
    private void AddPropToRoot(IXmlNode item, IXmlNode node, String attrName, String attr_name, String attr_value) {
        if (item == null) {
            return;
        }

        if (item.getName().equals("coll")) {
            item.addFastChild(node, attrName, attr_name, attr_value);
            return;
        }

        IXmlNode parentNode = item.getParentNode();
        if (parentNode != null) {
            AddPropToRoot(parentNode, node, attrName, attr_name, attr_value);
        }
    }

    /**
     * Appends node to m_children in every case; attrName is the child's tag, and attr_name and
     * attr_value are the attribute it is indexed by.
     */
    @Override
    public void addChild(IXmlNode node, String attrName, String attr_name, String attr_value) {

        // Without a usable attribute the child is not indexed; it is cached on the "coll" only
        // when this node is that "coll", or is a "group" and the child is not prop, frame or
        // contents.
        if (TextUtils.isEmpty(attr_name) || TextUtils.isEmpty(attr_value)) {

            String strNodeName = getName();

            boolean isRoot = ("coll".equals(strNodeName));
            if (!isRoot)
                isRoot = ("group".equals(strNodeName)
                        && !(attrName.equals("prop") || attrName.equals("frame") || attrName.equals("contents")));

            if (isRoot) {
                AddPropToRoot(this, node, attrName, attr_name, attr_value);
            }

        } else {
            // Example: a "prop" named "ID" added to a "group" under a "coll" is indexed here as
            // "##prop##name##ID##", and the same key is then put in the coll's prop cache.
            m_childrenNodes.put(formatKey(attrName, attr_name, attr_value), node);
            if (attrName.equals("prop") || attrName.equals("frame") || attrName.equals("contents")) {
                AddPropToRoot(this, node, attrName, attr_name, attr_value);
            }
        }
        m_children.add(node);
        // Resets the cached child list so getChildNodes rebuilds it with the new child.
        m_allChildren = null;
    }

    @Override
    public void addFastChild(IXmlNode node, @NonNull String attrName, String attr_name, String attr_value) {
        // Other tags are keyed by tag alone, so a later node with the same tag replaces the
        // earlier one; on any duplicate key LinkedHashMap keeps the original position but stores
        // the newer node.
        switch (attrName) {
            case "prop":
                if (m_cachePropNodes == null)
                    m_cachePropNodes = new LinkedHashMap<>();
                m_cachePropNodes.put(formatKey(attrName, attr_name, attr_value), node);
                break;
            case "frame":
            case "contents":
                if (m_cacheContainersNodes == null)
                    m_cacheContainersNodes = new LinkedHashMap<>();
                m_cacheContainersNodes.put(formatKey(attrName, attr_name, attr_value), node);
                break;
            default:
                if (m_cacheOtherNodes == null)
                    m_cacheOtherNodes = new LinkedHashMap<>();
                m_cacheOtherNodes.put(attrName, node);
        }
    }

    @Override
    public String getName() {
        return m_strName;
    }

    public void setName(String name) {
        m_strName = name;
    }

    @Override
    public String getText() {
        return m_strText;
    }

    @Override
    public boolean getBooleanText(boolean defaultValue) {
        return StringUtils.ParseBoolValue(m_strText, defaultValue);
    }

    @Override
    public void setText(String value) {
        m_strText = value;
    }

    @Override
    public IXoneAttributes getAttributes() {
        return m_attrs;
    }

    @Override
    public ArrayList<String> getEvents() {
        return lstEvents;
    }

    /**
     * Returns the live m_children, so changes made through it neither reset m_allChildren nor
     * update the index.
     */
    @Override
    public ArrayList<IXmlNode> getChildren() {
        return m_children;
    }

    @Override
    public abstract IXmlNode clone();

    @Override
    public IXmlDocument getDocument() {
        return m_doc;
    }

    public String getXml() {
        return null;
    }

    @Override
    public String getAttrValue(String name) {
        return getAttrValue(name, null);
    }

    /**
     * Looks the attribute up with an empty namespace URI; defValue is returned only when the
     * lookup gives null, so an empty string from the lookup is returned as is.
     */
    public String getAttrValue(String name, String defValue) {

        String sRet = m_attrs.getValue("", name);

        if (sRet == null) {
            return defValue;
        }
        return sRet;
    }

    @Override
    public void setAttrValue(String attr_name, String attr_value) {
        m_attrs.setValue(attr_name, attr_value);
    }

    @Override
    public void deleteAttribute(String attr_name) {
        m_attrs.deleteAttribute(attr_name);
    }

    /**
     * Tells whether a query for tagName may be answered from map: the map must be non-empty and
     * the tag one of values. With several values Arrays.binarySearch is used, so they must be
     * passed in ascending order, as "contents", "frame" are; zero values gives false.
     */
    private boolean CheckCacheConditions(HashMap map, @NonNull String tagName, String... values) {

        if (map == null)
            return false;

        if (map.isEmpty())
            return false;

        if (values.length == 1) {
            return tagName.equals(values[0]);
        }

        if (values.length > 1) {
            return Arrays.binarySearch(values, tagName) >= 0;
        }

        return false;
    }

    private boolean CheckIfCacheExists(HashMap map, @NonNull String strKey) {
        if (map == null)
            return false;

        if (map.isEmpty())
            return false;

        return map.containsKey(strKey);
    }

    /**
     * The cache branches return the first cached node of that tag in insertion order, which may
     * come from anywhere under this "coll". Only "group" children are searched recursively, depth
     * first, and the first match wins.
     */
    @Override
    @Nullable
    public IXmlNode SelectSingleNode(String strTagName) {

        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop")) {
            return (IXmlNode) m_cachePropNodes.values().toArray()[0];
        }
        // The containers cache holds both frame and contents nodes, so names are compared; when
        // none matches, the search continues below.
        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame")) {
            for (IXmlNode c : m_cacheContainersNodes.values())
                if (TextUtils.equals(c.getName(), strTagName))
                    return c;
        }
        // This cache is keyed by tag alone, so the tag is the lookup key.
        if (m_cacheOtherNodes != null && !m_cacheOtherNodes.isEmpty()) {
            if (m_cacheOtherNodes.containsKey(strTagName))
                return m_cacheOtherNodes.get(strTagName);
        }

        IXmlNode node = null;
        for (int i = 0; i < m_children.size(); i++) {
            node = m_children.get(i);

            if (TextUtils.equals(node.getName(), strTagName))
                return node;

            if ("group".equals(node.getName())) {
                node = node.SelectSingleNode(strTagName);
                if (node != null)
                    return node;
            }
        }

        return null;
    }

    /**
     * Returns the cached nodes with that tag in cache insertion order.
     */
    private IXmlNodeList SelectNodes(LinkedHashMap<String, IXmlNode> nodes, String strTagName) {
        IXmlNodeList lst = new XmlNodeList();
        for (Map.Entry<String, IXmlNode> entry : nodes.entrySet()) {
            IXmlNode c = entry.getValue();
            if (TextUtils.equals(c.getName(), strTagName))
                lst.addNode(c);
        }
        return lst;
    }

    /**
     * Returns the first cached node with that tag whose attribute equals strAttrValue;
     * TextUtils.equals treats two nulls as equal, so a null strAttrValue matches a node lacking
     * the attribute.
     */
    private IXmlNode SelectSingleNode(LinkedHashMap<String, IXmlNode> nodes, String strTagName, String strAttrName, String strAttrValue) {

        for (Map.Entry<String, IXmlNode> entry : nodes.entrySet()) {

            IXmlNode c = entry.getValue();

            if (TextUtils.equals(c.getName(), strTagName) && TextUtils.equals(c.getAttrValue(strAttrName), strAttrValue))
                return c;
        }
        return null;
    }

    @Override
    @NonNull
    public IXmlNodeList SelectNodes(String strTagName) {

        // For "prop" the whole prop cache is copied into the result, so nodes from anywhere under
        // this "coll" are returned, not just direct children.
        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop")) {
            return new XmlNodeList(m_cachePropNodes.values());
        }

        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame")) {
            return SelectNodes(m_cacheContainersNodes, strTagName);
        }

        // Other tags scan only direct children, without descending into groups and without using
        // m_cacheOtherNodes.
        IXmlNodeList lst = new XmlNodeList();
        IXmlNode node = null;
        for (int i = 0; i < m_children.size(); i++) {
            node = m_children.get(i);
            if (TextUtils.equals(node.getName(), strTagName))
                lst.addNode(node);

        }

        return lst;
    }

    @Override
    @Nullable
    public IXmlNode SelectSingleNode(String strTagName, String strAttrName, String strAttrValue) {
        IXmlNode foundNode = null, node = null;

        // Only "name" lookups use exact keys: first the coll caches, then this node's own index of
        // direct children.
        if (TextUtils.equals("name", strAttrName)) {
            // Example: ("frame", "name", "Main") on a "coll" with that frame cached is answered
            // from the key "##frame##name##Main##" without touching m_children.
            String strKey = formatKey(strTagName, strAttrName, strAttrValue);
            if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop") && CheckIfCacheExists(m_cachePropNodes, strKey)) {
                return m_cachePropNodes.get(strKey);
            }

            if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame") && CheckIfCacheExists(m_cacheContainersNodes, strKey)) {
                return m_cacheContainersNodes.get(formatKey(strTagName, strAttrName, strAttrValue));
            }

            foundNode = m_childrenNodes.get(formatKey(strTagName, strAttrName, strAttrValue));
        } else if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop")) {
            foundNode = SelectSingleNode(m_cachePropNodes, strTagName, strAttrName, strAttrValue);
        } else if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame")) {
            foundNode = SelectSingleNode(m_cacheContainersNodes, strTagName, strAttrName, strAttrValue);
        }

        // A miss anywhere above ends in the linear scan, which also finds direct children that
        // were never indexed.
        if (foundNode != null)
            return foundNode;

        for (int i = 0; i < m_children.size(); i++) {
            node = m_children.get(i);
            if (node.getName().equals(strTagName) && TextUtils.equals(node.getAttrValue(strAttrName), strAttrValue))
                return node;
        }

        return null;
    }

    /**
     * With needExist true, returns the first node with that tag whose attribute is non-empty; with
     * false, the first node whose attribute is empty or missing.
     */
    private IXmlNode SelectSingleNode(LinkedHashMap<String, IXmlNode> nodes, String strTagName, String strAttrName, boolean needExist) {

        for (Map.Entry<String, IXmlNode> entry : nodes.entrySet()) {

            IXmlNode c = entry.getValue();

            if (c.getName().equals(strTagName)) {
                String strValue = c.getAttrValue(strAttrName);
                if (needExist && !TextUtils.isEmpty(strValue)) return c;
                if (!needExist && TextUtils.isEmpty(strValue)) return c;

            }
        }
        return null;
    }

    @Nullable
    @Override
    public IXmlNode SelectSingleNode(String strTagName, String strAttrName, boolean attrExistsValue) {

        // When a cache applies, its answer is final, null included, and m_children is not scanned;
        // the same holds in the SelectNodes overloads below.
        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop")) {
            return SelectSingleNode(m_cachePropNodes, strTagName, strAttrName, attrExistsValue);
        }

        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame")) {
            return SelectSingleNode(m_cacheContainersNodes, strTagName, strAttrName, attrExistsValue);
        }

        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            if (node.getName().equals(strTagName)) {
                String strValue = node.getAttrValue(strAttrName);
                if (attrExistsValue && !TextUtils.isEmpty(strValue)) return node;
                if (!attrExistsValue && TextUtils.isEmpty(strValue)) return node;
            }

        }

        return null;
    }

    private IXmlNodeList SelectNodes(LinkedHashMap<String, IXmlNode> nodes, String strTagName, String strAttrName, String strAttrValue) {
        XmlNodeList lst = new XmlNodeList();
        for (Map.Entry<String, IXmlNode> entry : nodes.entrySet()) {

            IXmlNode c = entry.getValue();

            if (c.getName().equals(strTagName) && TextUtils.equals(c.getAttrValue(strAttrName), strAttrValue)) {
                lst.addNode(c);
            }
        }
        return lst;
    }

    @Override
    @NonNull
    public IXmlNodeList SelectNodes(String strTagName, String strAttrName, String strAttrValue) {

        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop")) {
            return SelectNodes(m_cachePropNodes, strTagName, strAttrName, strAttrValue);
        }

        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame")) {
            return SelectNodes(m_cacheContainersNodes, strTagName, strAttrName, strAttrValue);
        }

        XmlNodeList lst = new XmlNodeList();
        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            if (node.getName().equals(strTagName) && TextUtils.equals(node.getAttrValue(strAttrName), strAttrValue)) {
                lst.addNode(node);
            }
        }

        return lst;
    }

    @Override
    @NonNull
    public IXmlNodeList SelectNodes(String strTagName, String strAttrName) {
        // A null value with needExist true selects nodes whose strAttrName is non-empty.
        return SelectNodes(strTagName, strAttrName, null, true);
    }

    private IXmlNodeList SelectNodes(LinkedHashMap<String, IXmlNode> nodes, String strTagName, String strAttrName, boolean needExist) {
        XmlNodeList lst = new XmlNodeList();
        for (Map.Entry<String, IXmlNode> entry : nodes.entrySet()) {

            IXmlNode c = entry.getValue();

            if (c.getName().equals(strTagName)) {
                // Keeps a node when the attribute's emptiness differs from needExist: e.g.
                // needExist true keeps a value of "a" and drops "" or a missing attribute.
                if (TextUtils.isEmpty(c.getAttrValue(strAttrName)) ? !needExist : needExist) {
                    lst.addNode(c);
                }
            }
        }
        return lst;
    }

    @Override
    @NonNull
    public IXmlNodeList SelectNodes(String strTagName, String strAttrName, String strAttrValue, boolean needExist) {

        // A non-empty value switches to exact matching, and needExist is ignored.
        if (!TextUtils.isEmpty(strAttrValue))
            return SelectNodes(strTagName, strAttrName, strAttrValue);

        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop")) {
            return SelectNodes(m_cachePropNodes, strTagName, strAttrName, needExist);
        }

        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame")) {
            return SelectNodes(m_cacheContainersNodes, strTagName, strAttrName, needExist);
        }

        XmlNodeList lst = new XmlNodeList();
        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            if (node.getName().equals(strTagName)) {
                if (TextUtils.isEmpty(node.getAttrValue(strAttrName)) ? !needExist : needExist) {
                    lst.addNode(node);
                }
            }
        }

        return lst;
    }

    @Override
    public IXmlNode getParentNode() {
        return m_parent;
    }

    @Override
    public void setParentNode(IXmlNode parent) {
        m_parent = parent;
    }

    /**
     * The list is built once and cached until a child is added, inserted, removed or replaced,
     * which resets m_allChildren.
     */
    @Override
    @NonNull
    public IXmlNodeList getChildNodes() {
        if (m_allChildren != null) return m_allChildren;

        m_allChildren = new XmlNodeList();
        for (int i = 0; i < m_children.size(); i++) {
            m_allChildren.addNode(m_children.get(i));
        }

        return m_allChildren;
    }

    /**
     * Checks the cached list first, then m_children when no list is cached.
     */
    @Override
    public boolean hasChildNodes() {

        try {

            if (m_allChildren != null && m_allChildren.count() > 0)
                return true;

            return m_children != null && m_children.size() > 0;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean attrExists(String strAttrName) {
        return m_attrs.getIndex("", strAttrName) >= 0;
    }

    @Override
    public void setAttrs(IXoneAttributes atts) {
        m_attrs = atts;
    }

    @Override
    public IXoneAttributes getAttrs() {
        return m_attrs;
    }

    @Override
    public void InsertBefore(IXmlNode newNode, IXmlNode oldNode) {

        // Indexing happens before insertion and only by the "name" attribute, as addToCache does
        // it.
        this.addToCache(newNode);

        int iIndex = m_children.indexOf(oldNode);
        // When oldNode is not a child, indexOf gives -1 and newNode is appended at the end;
        // InsertAfter below does the same.
        if (iIndex == -1)
            m_children.add(newNode);
        else
            m_children.add(iIndex, newNode);
        m_allChildren = null;
    }

    @Override
    public void InsertAfter(IXmlNode newNode, IXmlNode oldNode) {

        this.addToCache(newNode);

        int iIndex = m_children.indexOf(oldNode);
        if (iIndex == -1)
            m_children.add(newNode);
        else
            m_children.add((iIndex + 1), newNode);
        m_allChildren = null;
    }

    /**
     * Indexes node by its "name" attribute the same way addChild does, but does not add it to
     * m_children. Nodes without a "name" attribute, or tagged other than coll, group, prop, frame
     * or contents, are left out.
     */
    public void addToCache(IXmlNode node) {
        String attrName = node.getName(), strAttr, strAttrValue;

        if (node.attrExists("name")) {
            strAttrValue = node.getAttrValue("name");
            strAttr = "name";
        } else {
            return;
        }
        if ("coll".equals(attrName) || "group".equals(attrName) ||
                "prop".equals(attrName) ||
                "frame".equals(attrName) || "contents".equals(attrName)) {

            // strAttr is always "name" here, so this branch is taken only for a name attribute
            // that is present but empty.
            if (TextUtils.isEmpty(strAttr) || TextUtils.isEmpty(strAttrValue)) {

                String strNodeName = getName();

                boolean isRoot = ("coll".equals(strNodeName));
                if (!isRoot)
                    isRoot = ("group".equals(strNodeName)
                            && !(attrName.equals("prop") || attrName.equals("frame") || attrName.equals("contents")));

                if (isRoot)
                    AddPropToRoot(this, node, attrName, strAttr, strAttrValue);
            } else {
                m_childrenNodes.put(formatKey(attrName, strAttr, strAttrValue), node);
                if (attrName.equals("prop") || attrName.equals("frame") || attrName.equals("contents")) {
                    AddPropToRoot(this, node, attrName, strAttr, strAttrValue);
                }
            }
        }
    }

    /**
     * Drops every index entry that points at the removed node and resets m_allChildren. The fast
     * caches on ancestors are left unchanged.
     */
    @Override
    public boolean Remove(IXmlNode eRemove) {

        try {

            // Only a direct child can be removed; the method returns false when eRemove is not
            // one, or when an exception is caught.
            int index = m_children.indexOf(eRemove);

            if (index > -1) {
                m_children.remove(index);
                m_allChildren = null;

                Iterator<Map.Entry<String, IXmlNode>> iterator = m_childrenNodes.entrySet().iterator();
                while (iterator.hasNext()) {

                    IXmlNode c = iterator.next().getValue();

                    if (c.equals(eRemove)) {
                        iterator.remove();
                    }
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void replaceChild(IXmlNode objChild, IXmlNode objNew) {

        if (m_children != null) {
            int iIndex = m_children.indexOf(objChild);
            if (iIndex >= 0) {
                // objNew goes in at objChild's position, shifting objChild one slot right before
                // it is removed.
                m_children.add(iIndex, objNew);
                m_children.remove(objChild);
                m_allChildren = null;
            }
        }

        // The whole index is cleared even when objChild was not found, and objNew is neither
        // indexed nor cached, so later name lookups fall back to scanning m_children.
        if (m_childrenNodes != null) {
            m_childrenNodes.clear();
        }
    }

    protected XmlNode() {

    }

    protected XmlNode(Parcel in) {
        Parcelable.Creator creator;

        m_strName = in.readString();
        m_strText = in.readString();

        // readTypedList uses this single creator, so every child is rebuilt as the same class as
        // this node.
        creator = (Parcelable.Creator)
                WrapReflection.SafeStaticInvokeGetField(
                        WrapReflection.SafeGetField(this.getClass(), "CREATOR"));

        m_children = new ArrayList();
        in.readTypedList(m_children, creator);

        m_childrenNodes = new LinkedHashMap<>();

        String[] key = in.createStringArray();
        m_allChildren = null;

        int iIndexKeyes = 0;

        // Keys are restored in order, each one matched against the next child it fits
        for (IXmlNode n : m_children) {

            // Parent links are not parcelled, so they are restored here for every child, matched
            // or not.
            n.setParentNode(this);

            if (key == null || iIndexKeyes >= key.length || TextUtils.isEmpty(key[iIndexKeyes]))
                continue;

            // Example: "##prop##name##A##" splits into "", "prop", "name", "A", so keyes[1] is the
            // tag, [2] the attribute and [3] the value. A child that does not match is skipped
            // without consuming the key.
            String[] keyes = key[iIndexKeyes].split("##");

            if (n.getName().equals(keyes[1]) && n.attrExists(keyes[2]) && n.getAttrValue(keyes[2]).equals(keyes[3])) {
                m_childrenNodes.put(key[iIndexKeyes], n);
                iIndexKeyes++;
            }
        }

        // Attributes and events follow the children and keys, in the order writeToParcel wrote
        // them; the fast caches are not parcelled and stay null.
        m_attrs = in.readParcelable(XoneAttributesImpl.class.getClassLoader());
        lstEvents = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_strName);
        dest.writeString(m_strText);

        dest.writeTypedList(m_children);

        // Index keys are written in insertion order, which the key-matching loop in the Parcel
        // constructor depends on.
        dest.writeStringArray(m_childrenNodes.keySet().toArray(new String[0]));

        dest.writeParcelable(m_attrs, flags);

        // A null event list is written as empty, so a restored node gets an empty, non-null list.
        if (lstEvents != null)
            dest.writeStringList(new ArrayList<>(lstEvents));
        else
            dest.writeStringList(new ArrayList<String>());

    }
}
