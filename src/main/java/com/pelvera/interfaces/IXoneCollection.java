/*
 * Declares a collection of IXoneObject records. It covers filtering and sorting, loading and
 * saving, record lookup by key, index or id, browsing with Move calls, per-collection macros and
 * formulas, grouping, and property metadata read from configuration nodes. It pairs with
 * IXoneObject, whose getOwnerCollection leads back here. Its shared property lookups come from
 * IXoneDataCommon.
 */
package com.pelvera.interfaces;

import androidx.annotation.Nullable;

import com.pelvera.layout.XoneViewLayoutV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArraySet;

public interface IXoneCollection extends IXoneDataCommon, IBindable{

    public String getObjectName();
    public IXmlNodeList GetNodeList(String sNodeName, String AttrName, String AttrValue);
    public IXmlNodeList GetNodeList(String sNodeName);

    public String getFilter();
    public void setFilter(String aFilter);

    public String getLinkFilter();

    public void setLinkFilter(String aLinkFilter);

    public String getSort();
    public void setSort(String aSort);
    /**
     * The count is a long, while index-based get, MoveTo and DeleteItem take an int. A count above
     * Integer.MAX_VALUE therefore cannot be fully reached by index.
     */
    public long getCount();
    public IXmlNode GetNode(String sNodeName);
    public IXmlNode GetNode(String sNodeName, String AttrName, String AttrValue);

    public boolean Clear();

    public IXoneCollection getParentCollection() throws Exception;
    public boolean Reload(IXmlNode aNode, boolean aEvaluateOwner) throws Exception;
    public boolean Reload(IXmlNode aNode) throws Exception;
    public boolean SaveAll() throws Exception;
    public boolean LoadAll() throws Exception;
    /**
     * The caller picks the result type T, so the cast is unchecked, and a mismatched assignment
     * fails with ClassCastException at the call site.
     */
    public <T> T ExecuteAction(String aActionName) throws Exception;
    public <T> T ExecuteCollAction(String aActionname) throws Exception;
    public <T> T ExecuteCollAction(String aActionname,String aParam1) throws Exception;
    public <T> T ExecuteCollAction(String aActionname,String aParam1,Object[] aParams) throws Exception;
    public IXoneObject CreateObject() throws Exception;

    public String variantToString(Object aValue, int parseFormat,String decimalseparator);
    public String variantToString(Object aValue, int parseFormat);

    public int getPropertyCount() throws Exception;

    public boolean AddItem(IXoneObject aObject) throws Exception;
    /**
     * DeleteItem and RemoveItem each come in key and int forms. RemoveItem(String) declares no
     * checked exception, while RemoveItem(int) does.
     */
    public boolean DeleteItem(String aKeyId) throws Exception;
    public boolean DeleteItem(int aIndex) throws Exception;

    public void setMacro(int index, String aValue);
    public void setMacro(String aMacroName, String aValue);
    public String getMacro(int index);
    public String getMacro(String aMacroName);
    public String EvaluateAllMacros(String Text3,boolean allowException)  throws Exception;
    public boolean getFull();
    public IXoneObject getOwnerObject();
    public String getName();


    /**
     * Overloads resolve by argument type: get(5) takes the int index form, get(5L) the long id
     * form, and get("5") the key form. An id held in an int variable must be widened to long
     * explicitly, or it is read as a position.
     */
    public IXoneObject get(String aKey) throws Exception;
    public IXoneObject get(int aIndex);
    public IXoneObject get(long aId);

    public IXoneObject get(String pKeyName, Object pKeyValue) throws Exception;
    public String getIdFieldName();

    public boolean AddFormula(String FormulaName);

    /**
     * This is a Hashtable, so formula names and parsers must be non-null.
     */
    public Hashtable<String, IFormulaParser> getFormulas();

    public String getDevelopedFilter() throws Exception;
    public String getDevelopedLinkFilter() throws Exception;

    public IXoneCollection CreateClone() throws Exception;
    @Nullable
    public XoneViewLayoutV2 getViewLayout();

    public IXoneObject getCurrentItem();

    public String PropType(String aField) throws Exception;
    public String PropertyName(int Index) throws Exception;
    public IXmlNode getProperties();
    public int FieldPropValueCount(String aField, String aPropName) throws Exception;

    public String CollPropertyValue(String aPropertyName) throws Exception;

    public boolean FieldExists(String aFieldName) throws Exception;
    public ArrayList<String> GetFields() throws Exception;
    public String PropVisibility(String aFieldName) throws Exception;

    public boolean MoveTo(int aRecordIndex) throws Exception;

    public boolean NodeExists(String nodeName, String attr);

    public boolean getHasXlatProperties();

    public int ObjectIndex(IXoneObject value);

    public int getGroupCount();

    public String Group(int aIndex);
    public boolean MoveNext() throws Exception;
    public boolean MoveFirst() throws Exception;

    public boolean RemoveItem(String anId);



    public IXmlNode getData();

    public String GroupPropertyValue(String fieldName, String propertyName) throws Exception;
    public Collection<String> getAttrsEvents(String alias, String aProp);

    /**
     * CopyOnWriteArraySet iterators work on a snapshot. A caller iterating the returned set does
     * not see later additions and gets no ConcurrentModificationException.
     */
    public CopyOnWriteArraySet<String> getEvaluatedAttributes() throws Exception;

    public String getFixedUpdateObjectName();
    public Collection<String> getOwnAttrsEvents();
    public boolean RemoveItem(int anId) throws Exception;
    public boolean EndBrowse() throws Exception;
    public boolean StartBrowse() throws Exception;

    public boolean MoveLast() throws Exception;
}
