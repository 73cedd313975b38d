/*
 * Holds a per-row snapshot of a data object for list display. Construction, or a later
 * RefreshItemCache call, copies the listed field values into a hashtable and fills the
 * evaluated-attribute map through the item's own copy of the CSS object maps. It also reads the
 * cell colour, height, border and group-size settings from the owning collection. Reads of fields
 * are then answered from the snapshot, while field metadata, variables and nodes are delegated to
 * the collection, and scripts, binding and event callbacks go to the wrapped data object. Most
 * write and execute operations are empty or return fixed values.
 */
package com.pelvera.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.layout.XoneLayout;
import com.pelvera.properties.PropData;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Implements the data-object interface read-only: values come from the copied hashtable, so
 * changes to the wrapped object are seen only after RefreshItemCache runs again.
 */
@SuppressWarnings("ALL")
public class ListItemCached implements Filterable, IXoneObject, IListItem, IDynamicLayout, IXoneCSSBaseObject {
    /**
     * The wrapped row, kept for script calls, binding and event lookups; it may be null, in which
     * case the constructor leaves the collection and styling fields at their defaults.
     */
    private final IXoneObject dataObject;
    /**
     * Evaluated attribute values for this row; it is cleared and refilled by fillEvaluatedProps
     * and checked first by the two-argument FieldPropertyValue.
     */
    private final MapEvaluatedAttributes mapEvaluatedAttributes = new MapEvaluatedAttributes();

    /**
     * Field name to cached value; a null field value is stored as an empty string because
     * Hashtable rejects null values.
     */
    private Hashtable<String, Object> lstValues;
    /**
     * Per-item shallow copies of the shared caches: adding or replacing keys here leaves the
     * shared tables untouched, but the CSS objects themselves are the same instances.
     */
    private Hashtable<String, XoneCSSBaseObject> lstBaseObjects, lstBaseObjectsFrame;
    private boolean bIsSelected;
    /**
     * nIndex is -1 until a position is known; the colours are packed ARGB ints, and the border
     * colour stays 0 when the collection sets none.
     */
    private int nIndex, nBorderColor, nBorderWidth, nSelectedBorderColor, nSelectedBorderWidth, nHeight;
    /**
     * sHeight keeps the raw cell-height string ("-1" when unset) so getCellHeight can recompute it
     * later with a Context.
     */
    private String sId, sColorView, sHeight, sGroupWidth, sGroupHeight, sCollectionName;
    private XoneLayout dataLayout;
    private IXoneCollection dataCollection;
    /**
     * Numeric id used by getID only when it is above 0; the constructor and RefreshItemCache reset
     * it to 0.
     */
    private long nId;

    /**
     * Same as the other constructor, with nParentSize moved to third place.
     */
    public ListItemCached(Hashtable<String, XoneCSSBaseObject> _lstCache, Hashtable<String, XoneCSSBaseObject> _lstCacheFrame,
                          IXoneObject resultSet, List<PropData> lstProp, int nParentSize) throws Exception {
        this(_lstCache, _lstCacheFrame, nParentSize, resultSet, lstProp);
    }

    @SuppressWarnings({"unchecked", "CloneCallsConstructors"})
    public ListItemCached(Hashtable<String, XoneCSSBaseObject> _lstCache, Hashtable<String, XoneCSSBaseObject> lstCacheFrame,
                          int nParentSize, IXoneObject resultSet, List<PropData> lstProp) throws Exception {
        dataObject = resultSet;
        bIsSelected = false;
        nIndex = -1;
        lstValues = new Hashtable<>();
        // Cloned before fillEvaluatedProps runs, because getItem looks objects up in these copies.
        lstBaseObjects = (Hashtable<String, XoneCSSBaseObject>) _lstCache.clone();
        lstBaseObjectsFrame = (Hashtable<String, XoneCSSBaseObject>) lstCacheFrame.clone();

        if (resultSet == null) {
            dataCollection = null;
            nId = 0L;
            sId = null;
            nHeight = -1;
            sHeight = "-1";
        } else {
            dataCollection = resultSet.getOwnerCollection();
            sCollectionName = dataCollection.getName();

            // Guardo el ID del objeto
            sId = resultSet.GetObjectIdString();

            // When the object has no string id, its position in the collection becomes the
            // identity that getID returns.
            nId = 0L;
            if (TextUtils.isEmpty(sId)) {
                nIndex = resultSet.getOwnerCollection().ObjectIndex(resultSet);
            }

            // Guardo en un hash los datos de las propiedades...
            fillPropValues(resultSet, lstProp);
            // Must follow the field copy and the map clones; it only touches objects present in
            // lstBaseObjects.
            fillEvaluatedProps(resultSet);

            // Busco si tengo color configurado
            IXmlNode hProp = resultSet.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
            // The first prop marked colorview="true" names the field whose value becomes this
            // row's colour.
            if (hProp != null) {
                setColorView((String) resultSet.get(hProp.getAttrValue("name")));
            }

            // The collection's cell-bgcolor is used only when the row itself gives no colour.
            if (TextUtils.isEmpty(sColorView)) {
                sColorView = resultSet.getOwnerCollection().CollPropertyValue("cell-bgcolor");
            }

            sHeight = resultSet.getOwnerCollection().CollPropertyValue("cell-height");
            if (TextUtils.isEmpty(sHeight)) {
                nHeight = -1;
                sHeight = "-1";
            } else {
                // The height string is resolved against the parent size; an unset height gives -1
                // in both the int and the string form.
                nHeight = Utils.getDimensionFromString(sHeight, nParentSize);
            }

            // Color.parseColor throws IllegalArgumentException on an unrecognised string, which
            // escapes the constructor.
            String sRGBValue = dataCollection.CollPropertyValue("cell-border-color");
            if (!TextUtils.isEmpty(sRGBValue))
                nBorderColor = Color.parseColor(sRGBValue);

            String sWidth = dataCollection.CollPropertyValue("cell-border-width");
            nBorderWidth = Utils.getIntegerValue(sWidth, 2);

            // Blue is the starting value, replaced only when cell-selected-border-color is
            // non-empty; both widths pass 2 as the default.
            nSelectedBorderColor = Color.BLUE;
            sRGBValue = dataCollection.CollPropertyValue("cell-selected-border-color");
            if (!TextUtils.isEmpty(sRGBValue))
                nSelectedBorderColor = Color.parseColor(sRGBValue);

            sWidth = dataCollection.CollPropertyValue("cell-selected-border-width");
            nSelectedBorderWidth = NumberUtils.SafeToInt(sWidth, 2);

            // Width and height go through getStringValueFromMultiplesValues, with "100%" and "-2"
            // as the values passed for width and height.
            sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(
                    resultSet.getOwnerCollection().CollPropertyValue("width"), "100%");
            sGroupHeight = XoneCSS.getStringValueFromMultiplesValues(
                    resultSet.getOwnerCollection().CollPropertyValue("height"), "-2");
        }
    }

    // Refresca los datos cacheados del item
    public void RefreshItemCache(IXoneObject resultSet, List<PropData> lstProp, int nParentSize) throws Exception {
        // Uses the dataCollection and sId captured at construction; the collection name and string
        // id are not re-read from resultSet.
        nId = 0L;
        if (TextUtils.isEmpty(sId)) {
            nIndex = resultSet.getOwnerCollection().ObjectIndex(resultSet);
        }

        // Entries are overwritten by key without clearing first, so fields dropped from lstProp
        // keep their earlier values.
        fillPropValues(resultSet, lstProp);
        fillEvaluatedProps(resultSet);

        // Busco si tengo color configurado
        IXmlNode hProp = resultSet.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
        // Without a colorview prop the previous colour stays, and cell-bgcolor is read only when
        // that colour is empty.
        if (hProp != null)
            setColorView((String) resultSet.get(hProp.getAttrValue("name")));

        if (TextUtils.isEmpty(sColorView))
            sColorView = resultSet.getOwnerCollection().CollPropertyValue("cell-bgcolor");

        sHeight = resultSet.getOwnerCollection().CollPropertyValue("cell-height");
        if (TextUtils.isEmpty(sHeight)) {
            sHeight = "-1";
            nHeight = -1;
        } else {
            nHeight = Utils.getDimensionFromString(sHeight, nParentSize);
        }

        // The border colour is only replaced, never reset, so a colour removed from the collection
        // keeps its old value here.
        String sRGBValue = dataCollection.CollPropertyValue("cell-border-color");
        if (!TextUtils.isEmpty(sRGBValue))
            nBorderColor = Color.parseColor(sRGBValue);

        String sWidth = dataCollection.CollPropertyValue("cell-border-width");
        nBorderWidth = Utils.getIntegerValue(sWidth, 2);

        nSelectedBorderColor = Color.BLUE;
        sRGBValue = dataCollection.CollPropertyValue("cell-selected-border-color");
        if (!TextUtils.isEmpty(sRGBValue))
            nSelectedBorderColor = Color.parseColor(sRGBValue);

        sWidth = dataCollection.CollPropertyValue("cell-selected-border-width");
        nSelectedBorderWidth = NumberUtils.SafeToInt(sWidth, 2);

        sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(
                resultSet.getOwnerCollection().CollPropertyValue("width"), "100%");
        sGroupHeight = XoneCSS.getStringValueFromMultiplesValues(
                resultSet.getOwnerCollection().CollPropertyValue("height"), "-2");
    }

    /**
     * Each entry has the form "OBJECT:ATTR"; only CSS objects that implement IUpdatableCssObject
     * write into mapEvaluatedAttributes. When the collection returns no set, the map keeps its
     * earlier contents.
     */
    private void fillEvaluatedProps(IXoneObject resultSet) throws Exception {
        CopyOnWriteArraySet<String> cEvalAttrs = resultSet.getOwnerCollection().getEvaluatedAttributes();

        // Si no contiene nada salgo...
        if(cEvalAttrs == null)
            return;

        // Cleared before the loop so attributes from an earlier refresh do not survive when they
        // are no longer produced.
        mapEvaluatedAttributes.clear();

        for (String sAttr: cEvalAttrs) {
            // The split is at the first colon: "txtName:bgcolor" gives object "txtName" and
            // attribute "bgcolor", and "a:b:c" gives object "a" and attribute "b:c".
            int nPos = sAttr.indexOf(':');

            // Si no hay separador "ID:ATTR_NAME", lo salto...
            if (nPos < 0)
                continue;

            final String sObjectName = sAttr.substring(0, nPos);
            final String sAttrName = sAttr.substring(nPos + 1);

            // Looks the name up in this item's own copy of the CSS objects; a missing name yields
            // null and fails the instanceof test.
            XoneCSSBaseObject xObj = getItem(sObjectName);

            // Refreshear estado para los IUpdatableCssObject childs
            if (xObj instanceof IUpdatableCssObject)
                ((IUpdatableCssObject) xObj).updateGridAttribute(mapEvaluatedAttributes, resultSet, sObjectName, sAttrName);
        }
    }

    @Override
    public String getCollName() {
        return sCollectionName;
    }

    /**
     * Copies the value of each listed property into lstValues, keyed by property name.
     */
    private void fillPropValues(IXoneObject resultSet, List<PropData> lstProp) throws Exception {
        for (PropData hProp : lstProp) {
            String sAttrValue = hProp.getPropName();
            String sType = resultSet.FieldPropertyValue(sAttrValue, "type");
            // A field with no declared type is treated as "T" and copied.
            if (TextUtils.isEmpty(sType))
                sType = "T";

            // Types starting with "B", and types equal to "Z" or "TL", are never copied, so get
            // returns null for them.
            if (sType.startsWith("B") || sType.equals("Z") || sType.equals("TL"))
                continue;

            Object oValue = resultSet.get(sAttrValue);

            // Null becomes "", so get later returns "" for a null field and null only for a field
            // that was never copied.
            if (oValue == null)
                lstValues.put(sAttrValue, "");
            else
                lstValues.put(sAttrValue, oValue);
        }
    }

    /**
     * Ignores a null object and returns null; otherwise it returns the object previously stored
     * under that name, or null. It changes only this item's copy of the map.
     */
    public XoneCSSBaseObject addItem(String _name, XoneCSSBaseObject _obj) {
        XoneCSSBaseObject xRet = null;

        if (_obj != null) {
            if (lstBaseObjects == null) {
                lstBaseObjects = new Hashtable<>();
            }

            xRet = lstBaseObjects.put(_name, _obj);
        }

        return xRet;
    }

    @Override
    public XoneCSSBaseObject getItem(String _name) {
        // A null or empty name returns null without touching the map.
        if (!TextUtils.isEmpty(_name)) {
            return lstBaseObjects.get(_name);
        }

        return null;
    }

    @Override
    public XoneCSSBaseObject getFrameItem(String _name) {
        // Frame objects are stored under a prefixed key: a name of "btn" is looked up as
        // "##FRAME##btn".
        final String sFrameName = "##FRAME##" + _name;
        if (!TextUtils.isEmpty(_name) && lstBaseObjectsFrame.containsKey(sFrameName)) {
            return lstBaseObjectsFrame.get(sFrameName);
        }

        return null;
    }

    /**
     * A string id replaces both the positional index (-1) and the numeric id (0).
     */
    public void setID(String _id) {
        nIndex = -1;
        sId = _id;
        nId = 0L;
    }

    /**
     * Clears the string id so getID falls through to the number; a null argument throws on
     * unboxing.
     */
    public void setID(Long _id) {
        sId = null;
        nId = _id.longValue();
    }

    @Override
    public String getsID() {
        return sId;
    }

    /**
     * Precedence is a non-empty string id, then a numeric id above 0, then the index. With sId
     * empty, nId 0 and nIndex 5, it returns the Integer 5, so callers get a String, Long or
     * Integer.
     */
    public Object getID() {
        if (!TextUtils.isEmpty(sId))
            return sId;
        if (nId > 0)
            return nId;
        return nIndex;
    }

    @Override
    public void setColorView(String _colorview) {
        sColorView = _colorview;
    }

    @Override
    public String getColorView() {
        return sColorView;
    }

    @Override
    public void setIsSelected(boolean _isSelected) {
        bIsSelected = _isSelected;
    }

    @Override
    public boolean isSelected() {
        return bIsSelected;
    }

    public void setIndex(int _index) {
        nIndex = _index;
    }

    @Override
    public int getIndex() {
        return nIndex;
    }

    @Override
    public int getBorderColor() {
        return nBorderColor;
    }

    @Override
    public int getSelectedBorderColor() {
        return nSelectedBorderColor;
    }

    public void setBorderWidth(int _borderwidth) {
        nBorderWidth = _borderwidth;
    }

    @Override
    public int getBorderWidth() {
        return nBorderWidth;
    }

    public void setSelectedBorderWidth(int _borderwidth) {
        nSelectedBorderWidth = _borderwidth;
    }

    @Override
    public int getSelectedBorderWidth() {
        return nSelectedBorderWidth;
    }

    public void setCellHeight(int _height) {
        nHeight = _height;
    }

    @Override
    public int getCellHeight() {
        return nHeight;
    }

    public void setGroupWidth(String _width) {
        sGroupWidth = _width;
    }

    @Override
    public String getGroupWidth() {
        return sGroupWidth;
    }

    public void setGroupHeight(String _height) {
        sGroupHeight = _height;
    }

    @Override
    public String getGroupHeight() {
        return sGroupHeight;
    }

    /**
     * Values found in the evaluated-attribute map win over the collection's static definition and
     * are converted to strings.
     */
    @Override
    public String FieldPropertyValue(String fieldName, String propertyName) throws Exception {
        if (mapEvaluatedAttributes.size() > 0
                && mapEvaluatedAttributes.containsAttribute(fieldName, propertyName))
            return StringUtils.SafeToString(mapEvaluatedAttributes.getAttributeValue(fieldName, propertyName));

        return dataCollection.FieldPropertyValue(fieldName, propertyName);
    }

    /**
     * This overload skips the evaluated-attribute map and asks only the collection.
     */
    @Override
    public String FieldPropertyValue(String fieldName, String propertyName, boolean bForAppCode) throws Exception {
        return dataCollection.FieldPropertyValue(fieldName, propertyName, bForAppCode);
    }

    @Override
    public String NodePropertyValue(String nodeName, String propName, String valueName) throws Exception {
        return dataCollection.NodePropertyValue(nodeName, propName, valueName);
    }

    /**
     * The bForAppCode flag is not passed on; the call matches the three-argument form.
     */
    @Override
    public String NodePropertyValue(String nodeName, String propName, String valueName, boolean bForAppCode) throws Exception {
        return dataCollection.NodePropertyValue(nodeName, propName, valueName);
    }

    public void setLayout(XoneLayout _layout) {
        dataLayout = _layout;
    }

    @Override
    public XoneLayout getLayout() {
        return dataLayout;
    }

    @Override
    public void SetFieldPropertyValue(String s, String s1, String s2) {}

    @Override
    public String PropertyTitle(String _name) throws Exception {
        return dataCollection.PropertyTitle(_name);
    }

    @Override
    public String PrepareSqlString(String fieldName) throws Exception {
        return null;
    }

    @Override
    public boolean isDisabled(String fieldName) {
        return false;
    }

    @Override
    public void put(String fieldName, long value) throws Exception { }

    @Override
    public void put(String fieldName, Object value) throws Exception { }

    @Override
    public boolean isHidden(String name) {
        return false;
    }

    @Override
    public Object getVariables(String _name) {
        return dataCollection.getVariables(_name);
    }

    @Override
    public void setVariables(String _name, Object _value) {
        dataCollection.setVariables(_name, _value);
    }

    @Override
    public void putVariables(String fieldName, Object value) { }

    /**
     * Returns "" for a field that is not cached; otherwise the cached value converted to a string.
     */
    @Override
    public String GetRawStringField(String _field) throws Exception {
        String sRet = "";

        if (lstValues != null) {
            if (lstValues.containsKey(_field))
                sRet = StringUtils.SafeToString(lstValues.get(_field));
        } else {
            XoneCSSBaseObject xObj = getItem(_field);
            if (xObj instanceof XoneCSSTextBox)
                sRet = ((XoneCSSTextBox) xObj).getValue();
        }

        return sRet;
    }

    @Override
    public Object get(String _field) throws Exception {
        // When lstValues exists, a missing key returns null without consulting the CSS objects.
        if (lstValues != null) {
            if (lstValues.containsKey(_field))
                return lstValues.get(_field);
        } else {
            XoneCSSBaseObject xObj = getItem(_field);
            if (xObj instanceof XoneCSSTextBox)
                return ((XoneCSSTextBox) xObj).getOriginalValue();
        }

        return null;
    }

    @Override
    public boolean getDirty() {
        return false;
    }

    @Override
    public void ClearCaches() { }

    @Override
    public IXoneCollection getOwnerCollection() {
        return dataCollection;
    }

    @Override
    public boolean FieldExists(String fieldName) {
        try {
            return dataCollection.FieldExists(fieldName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public IXoneApp getOwnerApp() {
        return dataCollection.getOwnerApp();
    }

    @Override
    public String GetObjectIdString() {
        return sId;
    }

    @Override
    public IXmlNode GetNode(String name) {
        return dataCollection.GetNode(name);
    }

    /**
     * Read only from the cached values; fields not copied by fillPropValues give null.
     */
    @Override
    public Object GetPropertyValue(String name) throws Exception {
        if (lstValues.containsKey(name))
            return lstValues.get(name);

        return null;
    }

    /**
     * This method and the next two convert the cached value through NumberUtils and return 0 when
     * the field was not cached.
     */
    @Override
    public double GetDblVal(String name) throws Exception {
        if (lstValues.containsKey(name))
            return NumberUtils.SafeToDouble(lstValues.get(name));

        return 0;
    }

    @Override
    public long GetLong(String name) throws Exception {
        if (lstValues.containsKey(name))
            return NumberUtils.SafeToLong(lstValues.get(name));

        return 0L;
    }

    @Override
    public int GetRawNumberField(String name) throws Exception {
        if (lstValues.containsKey(name))
            return NumberUtils.SafeToInt(lstValues.get(name));

        return 0;
    }

    @Override
    public MapEvaluatedAttributes getEvaluatedAttrs() {
        return mapEvaluatedAttributes;
    }

    @Override
    public String PropertyGroup(String s) throws Exception {
        return null;
    }

    @Override
    public <T> T DoRunScriptFunction(EventHolder holder, Object[] objects) throws Exception {
        return dataObject.DoRunScriptFunction(holder, objects);
    }

    @Override
    public Hashtable<String, XoneEvalData> getFormulas() {
        return null;
    }

    @Override
    public <T> T DoRunScriptFunction(CharSequence buffer, CharSequence language, CharSequence fname, Object[] objects) throws Exception {
        return dataObject.DoRunScriptFunction(buffer, language, fname, objects);
    }

    @Override
    public IXmlNodeList GetNodeList(String propName, String valueName, String attrName, boolean copy) {
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    /**
     * Always 0, separate from getID and from the nId field.
     */
    @Override
    public long getId() {
        return 0;
    }

    /**
     * Reports success without writing anything.
     */
    @Override
    public boolean Save() throws Exception {
        return true;
    }

    @Override
    public boolean ExecuteNode(IXmlNode _node, Object[] _params) throws Exception {
        return false;
    }

    @Override
    public boolean ExecuteNode(String _nodename, Object[] _params) throws Exception {
        return false;
    }

    @Override
    public IXoneCollection Contents(String _node) {
        return null;
    }

    @Override
    public IXoneCollection Contents(int _field) throws Exception {
        return null;
    }

    @Override
    public void SetPropertyValue(String s, Object o) throws Exception {

    }

    @Override
    public Filter getFilter() {
        return null;
    }

    @Override
    public String getPropType() {
        return null;
    }

    @Override
    public String getPropFrame() {
        return null;
    }

    /**
     * This overload returns true while the other ExecuteNode overloads return false; none of the
     * three runs anything.
     */
    @Override
    public boolean ExecuteNode(String _nodename) throws Exception {
        return true;
    }

    @Override
    public String getPropName() {
        return null;
    }

    @Override
    public Object getOldItem(String name) {
        return null;
    }

    /**
     * Recomputes from the stored string with the given Context and sizes, rather than returning
     * the nHeight cached at refresh.
     */
    @Override
    public int getCellHeight(Context mContext, int nParentSize, int nWidth, int nHeight) {
        return Utils.getDimensionFromString(mContext, sHeight, nParentSize, nWidth, nHeight);
    }

    @Override
    public void bind(boolean syncBinding, Object... options) {
        // Logs and returns when no data object is wrapped, instead of failing.
        if (dataObject == null) {
            Utils.DebugLog("XoneAndroidFramework", "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
            return;
        }
        dataObject.bind(syncBinding, options);
    }

    @Override
    public void bindVbscript(boolean syncBinding, String bindedField, String scriptFunction, String mode) {
        if (dataObject == null) {
            Utils.DebugLog("XoneAndroidFramework", "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
            return;
        }
        dataObject.bindVbscript(syncBinding, bindedField, scriptFunction, mode);
    }

    @Override
    public EventHolderList getEventCallback(String callbackName, String eventName) {
        return dataObject.getEventCallback(callbackName, eventName);
    }

    @Override
    public EventHolderList getEventCallback(String eventName) {
        return dataObject.getEventCallback(eventName);
    }

    /**
     * Gives callers the wrapped row for writes and operations that this snapshot does not perform.
     */
    @Override
    public IXoneObject getRealDataObject() {
        return dataObject;
    }
}
