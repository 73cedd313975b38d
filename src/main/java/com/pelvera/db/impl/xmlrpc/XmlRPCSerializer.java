/*
 * Converts a data object into nested HashMap and ArrayList values for an XML-RPC call.
 * getValuesFromDataObject walks every property of the object's owner collection, and
 * getValuesFromProperty stores each one under its name, choosing the form from the property's
 * "type" and "serialize-as" settings. Child collections and nested objects recurse back through
 * these methods, so the result mirrors the object tree.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XmlRPCSerializer
{
    /**
     * Returns null for a null object; otherwise one entry for each property that
     * getValuesFromProperty keeps.
     */
    public static HashMap<String,Object> getValuesFromDataObject(IXoneObject rColumnValue) throws Exception
    {
        if (rColumnValue == null)
            return null;

        HashMap<String,Object> hDataValues = new HashMap<>();

        int nPropertyCount = rColumnValue.getOwnerCollection().getPropertyCount();
        for(int nCurrProperty = 0; nCurrProperty < nPropertyCount; nCurrProperty++)
            getValuesFromProperty(hDataValues, rColumnValue, rColumnValue.getOwnerCollection().PropertyName(nCurrProperty));

        return hDataValues;
    }

    /**
     * Adds one property's value to hDataValues. Properties whose "serialize" setting is false, or
     * whose type starts with "B", are left out; an empty type counts as "T" and falls through to
     * the plain value.
     */
    public static void getValuesFromProperty(HashMap<String,Object> hDataValues, IXoneObject rColumnValue, String sFieldName) throws Exception
    {
        if (rColumnValue == null)
            return;

        if(hDataValues == null)
            hDataValues = new HashMap<>();

        String sType = rColumnValue.FieldPropertyValue(sFieldName, "type");
        if (TextUtils.isEmpty(sType))
            sType = "T";
        boolean bSerialize = StringUtils.ParseBoolValue(rColumnValue.FieldPropertyValue(sFieldName, "serialize"), true);
        String sXMLRPCSerializer = StringUtils.SafeToString(rColumnValue.FieldPropertyValue(sFieldName, "serialize-as"), "");
        if (bSerialize && !sType.startsWith("B"))
        {
            // Type "Z" reads the child collection named by the property's "contents" setting;
            // "struct" stores a map keyed by position, and any other setting a list of per-object
            // maps.
            if ("Z".equals(sType))
            {
                IXoneCollection rContents = rColumnValue.Contents(rColumnValue.FieldPropertyValue(sFieldName, "contents"));
                switch (sXMLRPCSerializer)
                {
                    case "array":
                        hDataValues.put(sFieldName,getContentValuesAsArrayList(rContents));
                        break;
                    case "struct":
                        hDataValues.put(sFieldName,getContentValuesAsHashMap(rContents));
                        break;
                    default:
                        hDataValues.put(sFieldName,getContentValuesAsArrayList(rContents));
                        break;
                }
            }
            else if (sType.startsWith("D"))
            {
                hDataValues.put(sFieldName, rColumnValue.get(sFieldName));
            }
            else if (sType.startsWith("N"))
            {
                Object oValue;
                oValue = rColumnValue.get(sFieldName);
                // For numeric fields serialize-as picks the XML-RPC type. "string" calls toString
                // on the value and passes null on as null. Any other setting passes the value
                // unchanged.
                switch (sXMLRPCSerializer)
                {
                    case "boolean":
                        hDataValues.put(sFieldName, StringUtils.UnsafeParseBoolValue(oValue));
                        break;
                    case "i8":
                        hDataValues.put(sFieldName, NumberUtils.SafeToLong(oValue));
                        break;
                    case "i4":
                        hDataValues.put(sFieldName, NumberUtils.SafeToInt(oValue));
                        break;
                    case "double":
                        hDataValues.put(sFieldName, NumberUtils.SafeToDouble(oValue));
                        break;
                    case "string":
                        hDataValues.put(sFieldName, oValue == null ? null : oValue.toString());
                        break;
                    default:
                        hDataValues.put(sFieldName, oValue);
                        break;
                }
            }
            else if (sType.equals("O"))
            {
                IXoneObject oColumnValue = (IXoneObject) rColumnValue.get(sFieldName);
                HashMap<String, Object> hDataSubValues = new HashMap<>();
                switch (sXMLRPCSerializer)
                {
                    case "array":
                        getDataObjectAsArrayList(hDataSubValues, oColumnValue);
                        break;
                    case "struct":
                        getDataObjectAsHashMap(hDataSubValues, oColumnValue);
                        break;
                    default:
                        getDataObjectAsArrayList(hDataSubValues, oColumnValue);
                        break;
                }
                hDataValues.put(sFieldName,hDataSubValues);
            }
            else
            {
                hDataValues.put(sFieldName,rColumnValue.get(sFieldName));
            }
        }
    }

    /**
     * Fills hDataSubValues with each field of the nested object's owner collection by recursing
     * through getValuesFromProperty; a null object or collection adds nothing.
     */
    private static void getDataObjectAsArrayList(HashMap<String,Object> hDataSubValues, IXoneObject oColumnValue) throws Exception
    {
        if (oColumnValue == null)
            return;
        IXoneCollection rCollection = oColumnValue.getOwnerCollection();
        if (rCollection == null)
            return;
        for (String sField : rCollection.GetFields())
            getValuesFromProperty(hDataSubValues, oColumnValue, sField);
    }

    /**
     * Fills the map exactly as getDataObjectAsArrayList does, one entry per field of the owner
     * collection, adding nothing for a null object or collection.
     */
    private static void getDataObjectAsHashMap(HashMap<String,Object> hDataSubValues, IXoneObject oColumnValue) throws Exception
    {
        if (oColumnValue == null)
            return;
        IXoneCollection rCollection = oColumnValue.getOwnerCollection();
        if (rCollection == null)
            return;
        for (String sField : rCollection.GetFields())
            getValuesFromProperty(hDataSubValues, oColumnValue, sField);
    }

    /**
     * Maps position text to each object's property map, so two objects give {"0": map0, "1":
     * map1}; a null collection gives null.
     */
    public static HashMap<String,Object> getContentValuesAsHashMap(IXoneCollection rContents) throws Exception
    {
        if (rContents == null)
            return null;

        HashMap<String,Object> hContentValues = new HashMap<>();
        for(int nCurrObject = 0; nCurrObject < rContents.getCount(); nCurrObject++)
            hContentValues.put(String.valueOf(nCurrObject), getValuesFromDataObject(rContents.get(nCurrObject)));

        return hContentValues;
    }

    /**
     * Keeps the objects in collection order as a list of their property maps; a null collection
     * gives null.
     */
    public static ArrayList<Object> getContentValuesAsArrayList(IXoneCollection rContents) throws Exception
    {
        if (rContents == null)
            return null;

        ArrayList<Object> hContentValues = new ArrayList<>();
        HashMap<String, Object> hResult;
        for (int nIt=0; nIt<rContents.getCount();nIt++)
        {
            hResult = getValuesFromDataObject(rContents.get(nIt));
            hContentValues.add(hResult);
        }
        return hContentValues;
    }
}
