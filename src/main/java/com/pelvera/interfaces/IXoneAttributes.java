/*
 * Adds editing to a SAX Attributes list and makes it Parcelable, so it can pass through Android
 * bundles.
 */
package com.pelvera.interfaces;

import android.os.Parcelable;

import org.xml.sax.Attributes;

public interface IXoneAttributes extends Attributes,Parcelable{
    void clearAll();
    void deleteAttribute(String aValue);
    /**
     * The value comes first and the key second.
     */
    public void setValue (String aValue, String aKey);
}
