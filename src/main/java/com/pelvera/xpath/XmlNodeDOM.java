/*
 * Wraps a DOM Element, and optionally its owning Document, as an XmlNode whose name is read from
 * the element's "name" attribute. Instances rebuilt from a Parcel go through the superclass
 * constructor only, so their element and document fields stay null.
 */
package com.pelvera.xpath;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.xml.XmlNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlNodeDOM extends XmlNode {
    public static final Parcelable.Creator<XmlNodeDOM> CREATOR = new Parcelable.Creator<XmlNodeDOM>() {
        @Override
        public XmlNodeDOM createFromParcel(Parcel in) {
            return new XmlNodeDOM(in);
        }

        @Override
        public XmlNodeDOM[] newArray(int size) {
            return new XmlNodeDOM[size];
        }
    };
    private Document m_doc;
    private Element m_node;

    @Override
    public XmlNode clone(){
        // A deep copy also copies all descendants. The clone gets a null document reference, so
        // only the copied element is carried over.
        Element eClonedRootNode = (Element) (m_node.cloneNode(true));
        return new XmlNodeDOM(null,eClonedRootNode);
    }

    protected XmlNodeDOM(Parcel in) {
        super(in);
    }

    public XmlNodeDOM(Document newDoc,Element node) {
        m_node = node;
        m_doc = newDoc;
        m_strName = node.getAttribute("name");
    }
}
