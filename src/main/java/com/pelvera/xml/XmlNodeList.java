/*
 * Holds an ordered list of nodes, used for the results of the XmlNode queries and by
 * getChildNodes, with bounds-checked access, iteration and a tag-and-attribute test.
 */
package com.pelvera.xml;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import xone.utils.StringUtils;

public class XmlNodeList implements IXmlNodeList {
    private static final long serialVersionUID = 5978891532056835360L;
    private List<IXmlNode> m_nodes;

    public XmlNodeList() {
        m_nodes = new ArrayList<>();
    }

    public XmlNodeList(Collection<IXmlNode> lst) {
        // Copies the collection, so a list built from a cache's values does not change when the
        // cache later changes.
        m_nodes = new ArrayList<>(lst);
    }

    @Override
    public void addNode(IXmlNode evt) {
        m_nodes.add(evt);
    }

    @Override
    public int count() {
        return m_nodes.size();
    }

    @Override
    public void clear() {
        if (m_nodes != null)
            m_nodes.clear();
    }

    @Override
    public IXmlNode get(int index) {
        // Out-of-range indexes, negative ones included, give null instead of throwing.
        if (index >= 0 && index < m_nodes.size() && m_nodes.size() != 0)
            return m_nodes.get(index);
        else
            return null;
    }

    @NonNull
    @Override
    public Iterator<IXmlNode> iterator() {
        return m_nodes.iterator();
    }

    @Override
    public boolean exist(String tag, String at, String val) {

        // Returns true for the first node whose tag matches and whose converted attribute value
        // equals val; any exception during the scan is caught and reported as false.
        try {

            for (IXmlNode node : m_nodes) {
                if (node.getName().equals(tag)) {
                    if (StringUtils.SafeToString(node.getAttrValue(at)).equals(val)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public XmlNodeList(Parcel in) {
        m_nodes = new ArrayList<>();
    }

    public static final Parcelable.Creator<XmlNodeList> CREATOR = new Parcelable.Creator<XmlNodeList>() {
        @Override
        public XmlNodeList createFromParcel(Parcel in) {
            return new XmlNodeList(in);
        }

        @Override
        public XmlNodeList[] newArray(int size) {
            return new XmlNodeList[size];
        }
    };
}
