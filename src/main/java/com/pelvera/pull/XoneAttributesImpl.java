/*
 * Stores an element's attributes as an insertion-ordered map from name to value behind the
 * SAX-style IXoneAttributes interface, so index lookups follow insertion order. An instance is
 * built from a pull parser's current tag, from another instance, or from a Parcel. URIs are
 * ignored throughout: each type is "string", each URI is empty, and qualified and local names
 * share one key.
 */
package com.pelvera.pull;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.ParcelableUtils;
import com.pelvera.interfaces.IXoneAttributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class XoneAttributesImpl implements IXoneAttributes
{
    public static final Parcelable.Creator<XoneAttributesImpl> CREATOR = new Parcelable.Creator<XoneAttributesImpl>() {
        @NonNull
        @Override
        public XoneAttributesImpl createFromParcel(Parcel in) {
            return new XoneAttributesImpl(in);
        }

        @NonNull
        @Override
        public XoneAttributesImpl[] newArray(int size) {
            return new XoneAttributesImpl[size];
        }
    };

    /**
     * A null parser or a tag with no attributes leaves the map empty. If a name repeats, the later
     * value replaces the earlier one but keeps the earlier position.
     */
    public XoneAttributesImpl(@Nullable XmlPullParser parser)
    {
        mapAttributes = new LinkedHashMap<>();

        if (parser == null)
            return;

        int nAttributeCount = parser.getAttributeCount();
        if (nAttributeCount <= 0)
            return;

        for (int nAttr=0; nAttr<nAttributeCount; nAttr++)
        {
            mapAttributes.put(parser.getAttributeName(nAttr), parser.getAttributeValue(nAttr));
        }
    }

    /**
     * Copies entries in index order. Each getLocalName and getValue call walks the keys from the
     * start, so copying n attributes takes about n squared over two steps.
     */
    public XoneAttributesImpl(@Nullable XoneAttributesImpl attrs)
    {
        mapAttributes = new LinkedHashMap<>();

        if (attrs == null)
            return;

        int nAttributeCount = attrs.getLength();
        if (nAttributeCount <= 0)
            return;

        for (int nAttr=0; nAttr<nAttributeCount; nAttr++)
        {
            mapAttributes.put(attrs.getLocalName(nAttr), attrs.getValue(nAttr));
        }
    }

    @NonNull
    private final LinkedHashMap<String, String> mapAttributes;

    @Override
    public int getLength() {
        return mapAttributes.size();
    }

    @Override
    public String getURI(int index) {
        return "";
    }

    @Override
    public String getLocalName(int index) {
        // Walks the keys in insertion order up to index. For keys name and ext-file, index 1 gives
        // "ext-file", while index 2 or a negative index gives "".
        int nCount = 0;

        Set<String> keys = mapAttributes.keySet();

        for (String key : keys) {

            if (nCount == index)
                return key;

            ++nCount;
        }

        return "";
    }

    @Override
    public String getQName(int index) {
        return getLocalName(index);
    }

    @Override
    public String getType(int index) {
        return "string";
    }

    @Override
    public String getValue(int index) {
        String strName = getLocalName(index);

        return mapAttributes.get(strName);
    }

    @Override
    public int getIndex(String uri, String localName) {

        // The uri is ignored. A missing or null name returns -1, because equals never matches
        // null.
        Set<String> keys = mapAttributes.keySet();
        int nCount = 0;

        for (String key : keys) {
            if (key.equals(localName))
                return nCount;

            ++nCount;
        }

        return -1;
    }

    @Override
    public int getIndex(String qName) {
        return getIndex(null, qName);
    }

    @Override
    public String getType(String uri, String localName) {
        return "string";
    }

    @Override
    public String getType(String qName) {
        return "string";
    }

    @Override
    public String getValue(String uri, String localName) {
        return mapAttributes.get(localName);
    }

    @Override
    public String getValue(String qName){
        return mapAttributes.get(qName);
    }

    /**
     * Returns the attribute names.
     */
    public Collection<String> getAttrsNames(){
        // keySet is a live view, so removing a name through it also removes that attribute.
        return mapAttributes.keySet();
    }

    @Override
    public void setValue(String strAttr, String strValue){
        // Replacing an existing name keeps its position, while a new name is appended at the end
        // and so takes the highest index.
        mapAttributes.put(strAttr, strValue);
    }

    @Override
    public void clearAll() {
        mapAttributes.clear();
    }

    @Override
    public void deleteAttribute(String strAttr) {
        mapAttributes.remove(strAttr);
    }

    /**
     * Reads back the map written by writeToParcel, into a fresh LinkedHashMap.
     */
    public XoneAttributesImpl(Parcel in) {
        mapAttributes = (LinkedHashMap<String, String>)ParcelableUtils.readStringMap(
                in, new LinkedHashMap<String, String>());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.writeStringMap(dest, mapAttributes);
    }
}
