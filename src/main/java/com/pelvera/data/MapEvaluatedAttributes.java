/*
 * A Hashtable whose keys are qualified attribute names, built by joining the prefix and local name
 * with a colon.
 */
package com.pelvera.data;

import java.util.Hashtable;

public class MapEvaluatedAttributes extends Hashtable<String, Object> {
    public Object addAttribute(String sPrefix, String sLocalName, Object oValue){
        // Hashtable rejects null values, so null is stored as an empty string. For example, ("x",
        // "name", null) puts "" under "x:name".
        oValue = (oValue == null) ? "" : oValue;
        return put(sPrefix + ":" + sLocalName, oValue);
    }

    public Object getAttributeValue(String sPrefix, String sLocalName){
        return get(sPrefix + ":" + sLocalName);
    }

    public boolean containsAttribute(String sPrefix, String sLocalName){
        return containsKey(sPrefix + ":" + sLocalName);
    }
}
