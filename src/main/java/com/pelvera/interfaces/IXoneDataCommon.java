/*
 * Declares the property and variable lookups shared by collections and objects: field, node and
 * title property values, named variables and the owning app. Each field and node lookup has an
 * overload that takes an extra Advanced flag.
 */
package com.pelvera.interfaces;

public interface IXoneDataCommon {
    public String FieldPropertyValue(String aField, String aPropName) throws Exception;

    public IXoneApp getOwnerApp();

    public Object getVariables(String aValue);
    public void setVariables(String aValue,Object aData);
    public String PropertyTitle(String aPropertyName) throws Exception;

    public String FieldPropertyValue(String aField,String aPropName, boolean Advanced) throws Exception;
    public String NodePropertyValue(String aNode,String aAttr,String aPropName, boolean aAdvanced) throws Exception;
    public String NodePropertyValue(String aNode,String aAttr,String aPropName) throws Exception;
}
