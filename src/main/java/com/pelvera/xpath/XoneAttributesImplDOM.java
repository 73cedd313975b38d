/*
 * Holds attributes in an insertion-ordered map keyed by local name and answers the index-based
 * attribute queries by walking that key order. Each lookup by index or name is therefore linear in
 * the number of attributes. Namespace URIs are dropped: getURI is always empty and every type
 * query returns "string". Names passed to setValue and deleteAttribute go straight to the map. A
 * Parcel round trip writes and reads the same map through ParcelableUtils.
 */
package com.pelvera.xpath;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.ParcelableUtils;
import com.pelvera.interfaces.IXoneAttributes;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.xml.sax.Attributes;

public class XoneAttributesImplDOM implements IXoneAttributes{
    public static final Parcelable.Creator<IXoneAttributes> CREATOR = new Parcelable.Creator<IXoneAttributes>() {
        @Override
        public IXoneAttributes createFromParcel(Parcel in) {
            return new XoneAttributesImplDOM(in);
        }

        @Override
        public IXoneAttributes[] newArray(int size) {
            return new XoneAttributesImplDOM[size];
        }
    };

    /**
     * The iteration order of this map defines every attribute index exposed below.
     */
    private @NonNull final LinkedHashMap<String,String> mapAttributes;

    public XoneAttributesImplDOM() {
        this((Attributes)null);
    }

    public XoneAttributesImplDOM(@Nullable Attributes attributesParam) {
        mapAttributes = new LinkedHashMap<String,String>();
        if(attributesParam == null)
            return;

        int nLength = attributesParam.getLength();
        if(nLength > 0){
            for(int nIndex = 0; nIndex < nLength ; nIndex++){
                // If two attributes share a local name, for example from different namespaces, the
                // later value replaces the earlier one. The entry keeps the position of the first
                // occurrence, so getLength can be smaller than the source length.
                mapAttributes.put(attributesParam.getLocalName(nIndex),attributesParam.getValue(nIndex));
            }
        }
    }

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
        // Walks the keys in order. An index that is negative or at least getLength falls through
        // and returns "".
        int nIndex = 0;
        for(String sKey : mapAttributes.keySet()){
            if(nIndex == index)
                return sKey;
            nIndex++;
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
        // An index with no entry maps to the empty name. The result is then whatever is stored
        // under that key, normally null, which also covers names that getIndex did not find.
        String sLocalName = getLocalName(index);
        return mapAttributes.get(sLocalName);
    }

    @Override
    public int getIndex(String uri, String localName) {
        int nIndex = 0;
        for(String sKey : mapAttributes.keySet()){
            // Matching ignores case and the uri argument and returns the first match. With keys
            // [id, Name], getIndex(null, "name") gives 1.
            if(sKey.equalsIgnoreCase(localName))
                return nIndex;
            nIndex++;
        }

        return -1;
    }

    @Override
    public int getIndex(String qName) {
        return getIndex((String)null,qName);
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
        return getValue(getIndex(uri,localName));
    }

    @Override
    public String getValue(String qName) {
        return getValue(getIndex(qName));
    }

    @Override
    public void setValue(String sKey, String sValue) {
        // A new key is appended at the end. An existing key keeps its index and only its value
        // changes.
        mapAttributes.put(sKey,sValue);
    }

    @Override
    public void clearAll() {
        mapAttributes.clear();
    }

    @Override
    public void deleteAttribute(String sName){
        // Removal matches the exact key, unlike getIndex, which ignores case. Later attributes
        // shift down one index.
        mapAttributes.remove(sName);
    }

    public Collection<String> getAttrsNames() {
        return mapAttributes.keySet();
    }

    public XoneAttributesImplDOM(Parcel in) {
        // Reads into a fresh LinkedHashMap, so the order in which the entries are read becomes the
        // index order.
        mapAttributes = (LinkedHashMap<String, String>) ParcelableUtils.readStringMap(in, new LinkedHashMap<String,String>());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.writeStringMap(dest, mapAttributes);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
