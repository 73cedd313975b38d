/*
 * Declares one data record. It covers typed and untyped field access, child collections by number
 * or name, property values, saving and dirty state, node execution and script calls. It belongs to
 * a collection through getOwnerCollection and reaches the app through getOwnerApp.
 */
package com.pelvera.interfaces;

import com.pelvera.android.events.EventHolder;
import com.pelvera.layout.XoneEvalData;

import java.util.Hashtable;

/**
 * Main Object Interface
 */
public interface IXoneObject extends IXoneDataCommon, IBindable{
    public IXoneCollection Contents(int aId) throws Exception;
    public IXoneCollection Contents(String aId) throws Exception;

    public long getId();
    public String GetObjectIdString() throws Exception;
    public long GetLong(String fieldName) throws Exception;

    public Object get(String fieldName) throws Exception;

    public double GetDblVal(String Field) throws Exception;

    /**
     * put(String, long) sits beside this overload, so an int literal such as put("qty", 5) widens
     * to the long overload. By contrast, put("qty", 5.0) boxes to Double and takes this one.
     */
    public void put(String fieldName, Object value) throws Exception;

    public void put(String fieldName, long value) throws Exception;

    public String PrepareSqlString(String aValue) throws Exception;

    public Hashtable<String, XoneEvalData> getFormulas();

    public void SetPropertyValue(String aPropName, Object aPropValue) throws Exception;

    public Object GetPropertyValue(String aPropName) throws Exception;

    public IXoneCollection getOwnerCollection();

    public boolean Save() throws Exception;
    public String PropertyGroup(String aPropName) throws Exception;
    public boolean FieldExists(String aFieldName) throws Exception;

    public void ClearCaches();

    public Object getOldItem(String key);

    public void putVariables(String aValue,Object aData);
    public boolean getDirty();

    public int GetRawNumberField(String aFieldName) throws Exception;
    public String GetRawStringField(String aFieldName) throws Exception;

    public boolean ExecuteNode(String aNode) throws Exception;
    public boolean ExecuteNode(String aNode,Object[] aParam) throws Exception;
    public boolean ExecuteNode(IXmlNode aNode,Object[] aParam) throws Exception;

    public IXmlNode GetNode(String name);

    public IXmlNodeList GetNodeList(String aNodePath, String aAttrName, String aAttrValue, boolean aSearchInAppNode);

    @Override
    public IXoneApp getOwnerApp();

    public void SetFieldPropertyValue(String aField, String propname, String aValue);

    /**
     * The caller chooses T and the cast is unchecked, so a wrong target type fails with
     * ClassCastException at the call.
     */
    public <T> T DoRunScriptFunction(CharSequence aModule,CharSequence aFunction,CharSequence aParams,Object [] aObjs) throws Exception;
    public <T> T DoRunScriptFunction(EventHolder anEH,Object [] aObjs) throws Exception;
}
