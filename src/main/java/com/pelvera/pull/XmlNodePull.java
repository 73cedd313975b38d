/*
 * A pull-parser node type built on XmlNode. Its constructors link a new node into its parent, and
 * a copy constructor builds a deep copy of an existing subtree. Parcel-based construction is
 * handed to the superclass.
 */
package com.pelvera.pull;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class XmlNodePull extends XmlNode
{
    public static final Parcelable.Creator<XmlNodePull> CREATOR = new Parcelable.Creator<XmlNodePull>() {
        @Override
        public XmlNodePull createFromParcel(Parcel in) {
            return new XmlNodePull(in);
        }

        @Override
        public XmlNodePull[] newArray(int size) {
            return new XmlNodePull[size];
        }
    };

    /**
     * The parent is told about the child before the name field is set, so the name is passed to
     * addChild explicitly.
     */
    public XmlNodePull(IXmlDocument doc, IXmlNode parent, String strName) 
    {
        m_doc = doc;
        m_children = new ArrayList<>();
        m_childrenNodes = new LinkedHashMap<>();
        
        if (parent != null)
            parent.addChild(this, strName, null, null);
        m_strName = strName;
        m_parent = parent;
    }
    
    /**
     * Registers this node in its parent under the given attribute and value, and keeps the node's
     * event attribute names.
     */
    public XmlNodePull(IXmlDocument doc, IXmlNode parent, String strName,
                       String attr, String strValue, ArrayList<String> lstEvents) 
    {
        m_doc = doc;
        m_children = new ArrayList<>();
        m_childrenNodes = new LinkedHashMap<>();
        m_strName = strName;
        m_parent = parent;
        if (parent != null)
            parent.addChild(this, strName, attr, strValue);
        
        this.lstEvents = lstEvents;
    }

    /**
     * Deep-copies from by recursing over its children with this as their parent. This constructor
     * does not call addChild, so the loop below adds each copy itself. A child is keyed by its
     * name attribute only for coll, group, prop, frame and contents elements. When from has no
     * child list, m_children is not created.
     */
    public XmlNodePull(IXmlDocument doc, IXmlNode from, IXmlNode parent)  {
        m_doc = doc;
        m_parent = parent;
        m_strName = from.getName ();

        m_childrenNodes = new LinkedHashMap<>();
        ArrayList<IXmlNode> childs = from.getChildren ();
        if (childs != null) 
        {
            m_children = new ArrayList<>();
        
            for (int j = 0; j < childs.size(); j++) 
            {
                XmlNodePull node  = new XmlNodePull (doc, childs.get(j), this);
                String name = (childs.get(j)).getName();
                
                if ((childs.get(j).attrExists("name")) &&
                        (("coll".equals(name)) || ("group".equals(name)) || ("prop".equals(name)) ||
                         ("frame".equals(name)) || ("contents".equals(name))))
                    addChild (node, name, "name", childs.get(j).getAttrValue("name"));
                else
                    addChild (node, name, null, null);
            }
        }
        // The cast requires from's attributes to be an XoneAttributesImpl. The copy means edits on
        // the new node do not touch the source's attribute map.
        m_attrs = new XoneAttributesImpl((XoneAttributesImpl)from.getAttrs ());
        m_strText = from.getText ();
    }

    protected XmlNodePull(Parcel in) {
        super(in);
    }

    @Override
    public XmlNode clone() 
    {
        // The clone shares this document but has no parent, so it is not linked into any tree.
        return new XmlNodePull (getDocument (), this, (XmlNode) null);
    }
}
