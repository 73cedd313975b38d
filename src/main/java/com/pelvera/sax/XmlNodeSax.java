/*
 * XmlNode built by the SAX document. The first two constructors create an empty child list and a
 * name-keyed child map and register the node with its parent as it is built, so the tree follows
 * creation order. The third constructor copies a node's subtree, attributes and text recursively,
 * and clone uses it. The Parcel constructor and CREATOR support Android parceling.
 */
package com.pelvera.sax;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class XmlNodeSax extends XmlNode {
	
	protected XmlNodeSax(Parcel parcel) {
		super(parcel);
	}

	public XmlNodeSax(IXmlDocument doc,IXmlNode parent,String name)
	{
		m_doc = doc;
		m_children = new ArrayList<IXmlNode>();
		m_childrenNodes = new LinkedHashMap<String, IXmlNode>();
		if (parent!=null)
			parent.addChild(this,name,null,null);
		m_strName = name;
		m_parent = parent;
	}
	
	public XmlNodeSax(IXmlDocument doc,IXmlNode parent,String name,String attrName,String attrValue,ArrayList<String> lstEvents)
	{
		m_doc = doc;
		m_children = new ArrayList<IXmlNode>();
		m_childrenNodes = new LinkedHashMap<String, IXmlNode>();
		if (parent!=null)
			parent.addChild(this,name,attrName,attrValue);
		m_strName = name;
		m_parent = parent;
		this.lstEvents=lstEvents;
	}	
	public XmlNodeSax(IXmlDocument doc, IXmlNode node, IXmlNode parent) {
		m_doc = doc;
		m_parent = parent;
		m_strName = node.getName();
		m_childrenNodes = new LinkedHashMap<String, IXmlNode>();
		ArrayList<IXmlNode> children = node.getChildren();
		if (children!=null)
		{
			m_children = new ArrayList<IXmlNode>();
			for(int k=0;k<children.size();k++)
			{
				IXmlNode child = children.get(k);
				// Each child is copied recursively with this copy as its parent and added without
				// a name key.
				addChild(new XmlNodeSax(m_doc,child,this),null,null,null);
			}
		}
		
		m_attrs=new XoneAttributesImpl(node.getAttrs()); 
		
		m_strText = node.getText();
	}

	@Override
	public XmlNode clone() {
		// Deep copy with a null parent, so the clone is detached from the tree.
		return new XmlNodeSax(m_doc,this,(XmlNode)null);
	}
	
	 public static final Parcelable.Creator<XmlNodeSax> CREATOR = new Parcelable.Creator<XmlNodeSax>() {
		    @Override
		    public XmlNodeSax createFromParcel(Parcel in) {
		    	return new XmlNodeSax(in);
		    }
		    @Override
		    public XmlNodeSax[] newArray(int size) {
		        return new XmlNodeSax[size];
		    }
		};
}
