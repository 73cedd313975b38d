/*
 * Finds which property of a collection or object carries a given attribute value. The
 * single-result methods return the first matching property name, or null for empty input or no
 * match. The list methods build a map from each requested attribute name to the matching property
 * names. Boolean attributes are compared after StringUtils.ParseBoolValue with the attribute's
 * default; text attributes are compared exactly.
 */
package com.pelvera.ui.runtime;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;

import java.util.HashMap;
import java.util.List;

import xone.utils.StringUtils;

public class XoneRuntimeUtils {

    @Nullable
    public static String getPropFromAttrValue(final IXoneCollection collection, List<PropData> properties, String sAttrValue, final boolean boolValue, final boolean boolDefault, final boolean isGlobal) throws Exception {
        if (TextUtils.isEmpty(sAttrValue) || collection == null)
            return null;

        if (isGlobal) {
            for (int i = 0; i < collection.getPropertyCount(); i++)
                if (StringUtils.ParseBoolValue(collection.FieldPropertyValue(collection.PropertyName(i), sAttrValue), boolDefault) == boolValue)
                    return collection.PropertyName(i);
        } else {
            for (int i = 0; i < properties.size(); i++)
                if (StringUtils.ParseBoolValue(collection.FieldPropertyValue(properties.get(i).getPropName(), sAttrValue), boolDefault) == boolValue)
                    return properties.get(i).getPropName();
        }

        return null;
    }

    @Nullable
    public static String getPropFromObjectAttrValue(final IXoneObject object, final List<PropData> propertiesData, final String sAttrName, final String sAttrValue) throws Exception {
        return getPropFromObjectAttrValue(object, propertiesData, sAttrName, sAttrValue, false);
    }

    @Nullable
    public static String getPropFromObjectAttrValue(final IXoneObject object, final List<PropData> propertiesData, final String sAttrName, final String sAttrValue, boolean isFrameworkObject) throws Exception {
        if (TextUtils.isEmpty(sAttrName) || object == null)
            return null;

        // With isFrameworkObject all properties of the owner collection are scanned and
        // propertiesData is not used.
        if (isFrameworkObject)
            for (int i = 0; i < object.getOwnerCollection().getPropertyCount(); i++)
                {
                    if (sAttrValue != null && sAttrValue.equals(object.FieldPropertyValue(object.getOwnerCollection().PropertyName(i), sAttrName)))
                        return object.getOwnerCollection().PropertyName(i);
                }
        else
            for (int i = 0; i < propertiesData.size(); i++)
                if (sAttrValue != null && sAttrValue.equals(object.FieldPropertyValue(propertiesData.get(i).getPropName(), sAttrName)))
                    return propertiesData.get(i).getPropName();

        return null;
    }

    @NonNull
    public static HashMap<String, String> getListPropFromObjectAttrValue(final IXoneObject object, final List<AttributeData> dataList) throws Exception {
        if (dataList == null || object == null)
            return new HashMap<>();

        final HashMap<String, String> data = new HashMap<>();

        for (int i = 0; i < object.getOwnerCollection().getPropertyCount(); i++) {
            for (final AttributeData attribute : dataList) {

                // Boolean attributes compare the parsed value with boolValue; other attributes
                // compare the raw text with strDefault, where TextUtils.equals treats two nulls as
                // equal.
                if (attribute.isBoolValue) {
                    if (StringUtils.ParseBoolValue(object.FieldPropertyValue(object.getOwnerCollection().PropertyName(i), attribute.Name), attribute.boolDefault) == attribute.boolValue) {
                        data.put(attribute.Name, object.getOwnerCollection().PropertyName(i));
                    }
                } else {
                    if (TextUtils.equals(object.FieldPropertyValue(object.getOwnerCollection().PropertyName(i), attribute.Name), attribute.strDefault)) {
                        data.put(attribute.Name, object.getOwnerCollection().PropertyName(i));
                    }
                }
            }
        }

        return data;
    }

    @NonNull
    public static HashMap<String, String> getListPropFromObjectAttrValue(final IXoneCollection objectCollection, final List<AttributeData> dataList) throws Exception {
        if (dataList == null || objectCollection == null)
            return new HashMap<>();

        final HashMap<String, String> data = new HashMap<>();

        for (int i = 0; i < objectCollection.getPropertyCount(); i++) {
            for (final AttributeData attribute : dataList) {
                if (attribute.isBoolValue) {
                    if (StringUtils.ParseBoolValue(objectCollection.FieldPropertyValue(objectCollection.PropertyName(i), attribute.Name), attribute.boolDefault) == attribute.boolValue) {
                        if (data.containsKey(attribute.Name))
                            data.put(attribute.Name, data.get(attribute.Name) + ";" + objectCollection.PropertyName(i));
                        else
                            data.put(attribute.Name, objectCollection.PropertyName(i));
                    }
                } else {
                    if (TextUtils.equals(objectCollection.FieldPropertyValue(objectCollection.PropertyName(i), attribute.Name), attribute.strDefault)) {
                        if (data.containsKey(attribute.Name))
                            data.put(attribute.Name, data.get(attribute.Name) + ";" + objectCollection.PropertyName(i));
                        else
                            data.put(attribute.Name, objectCollection.PropertyName(i));
                    }
                }

            }
        }

        return data;
    }
}
