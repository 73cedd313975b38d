/*
 * Wraps one row of a list, built either from a collection alone (a header or template row) or from
 * a data object of that collection, and exposes it through the object, list-item and layout
 * interfaces. At construction it copies the value of each listed field into mapValues and builds
 * one CSS descriptor per field into mapBaseCss, plus one per frame in each field's frame chain
 * into mapFrameCss. The object constructor also reads cell height, colours and borders from
 * collection properties. Value getters read that snapshot, many other members forward to
 * dataCollection or dataObject, and the rest return fixed defaults.
 */
package com.pelvera.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSDateBox;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.layout.XoneLayout;
import com.pelvera.properties.PropData;

import java.util.Hashtable;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ListItemProperties implements Filterable, IXoneObject, IListItem, IDynamicLayout {
    /**
     * Null when the item has no collection or object, "0" for a collection-built item, otherwise
     * the data object's id string.
     */
    private String sId;
    /**
     * Set to 0L by both constructors, so getID only reaches it when sId is null, and then returns
     * null because it is not positive.
     */
    private Long nId;
    private final IXoneObject dataObject;
    private String sCollectionName;
    private IXoneCollection dataCollection;
    /**
     * Stays -1 unless the data object has an empty id string, in which case it holds the object's
     * position in its collection.
     */
    private int nIndex;

    /**
     * Comes from the field flagged colorview, or else from the collection's "cell-bgcolor"
     * property.
     */
    private String sColorView;

    /**
     * Field name to CSS descriptor, created on the first addItem call, so it stays null while no
     * descriptor has been added.
     */
    private Hashtable<String, XoneCSSBaseObject> mapBaseCss;
    /**
     * Keys carry the "##FRAME##" prefix so getFrameItem must build the same key to find a frame.
     */
    private Hashtable<String, XoneCSSBaseObject> mapFrameCss;

    /**
     * -1 when there is no data object, -2 when "cell-height" is unset, otherwise that value
     * resolved against the parent height.
     */
    private int nHeight;
    private boolean bIsSelected;
    private XoneLayout dataLayout;

    private String sGroupWidth;
    private String sGroupHeight;


    private boolean bIsGridHeader;
	private int nBorderColor;
    private int nSelectedBorderColor;
    private int nBorderWidth;
    private int nSelectedBorderWidth;
    /**
     * Snapshot of field values taken at construction; null values are stored as "" because a
     * Hashtable rejects null values.
     */
    private Hashtable<String, Object> mapValues;

    @Override
    public void put(String fldName, Object value) {

    }

    @Override
    public void put(String fldName, long value) {

    }

    @Override
    public Object getVariables(String sName) {
        // Requires a non-null dataCollection, which is null when the item was built without a
        // collection.
        return dataCollection.getVariables(sName);
    }

    @Override
    public void setVariables(String sName, Object data) {
        dataCollection.setVariables(sName, data);
    }

    @Override
    public void putVariables(String sName, Object data) {

    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isHidden(String s) {
        return false;
    }

    @Override
    public boolean isDisabled(String s) {
        return false;
    }

    @Override
    public String getCollName() {
        return sCollectionName;
    }

    @Override
    public Object getOldItem(String s) {
        return null;
    }

    @Override
    public Hashtable<String, XoneEvalData> getFormulas() {
        // TODO: Not yet backed silly!
        return null;
    }

    @Override
    public Hashtable<String, Object> getEvaluatedAttrs() {
        // TODO: Not yet backed silly!
        return null;
    }

    @Override
    public boolean getDirty() {
        return false;
    }

    @Override
    public long getId() {
        return 0;
    }

    /**
     * sImage must be non-null, since equals is called on it directly.
     */
    private static boolean isImageItem(String sImage) {
        return sImage.equals("IMG") || sImage.equals("PH");
    }

    /**
     * Builds a row with no data object: each listed property gets a text-box descriptor and no
     * values are recorded, so mapValues stays null and lookups fall back to the descriptors.
     */
    public ListItemProperties(IXoneCollection dataCollection, List<PropData> listProps, int nResourceId, boolean bIsGridHeader) throws Exception {
        dataObject = null;
        this.dataCollection = dataCollection;
        this.bIsGridHeader = bIsGridHeader;

        bIsSelected = false;
        nIndex = -1;

        if (dataCollection == null) {
            sId = null;
            nId = 0L;
        } else {
            sCollectionName = dataCollection.getName();

            sId = "0";
            nId = 0L;

            populatePropData(dataCollection, listProps, nResourceId);

            // If any prop node has colorview="true", the colour is preset to black because there
            // is no row value to read it from.
            if (dataCollection.getProperties().SelectSingleNode("prop", "colorview", "true") != null) {
                setColorView("#000000");
            }

        }
    }

    /**
     * Builds a row for one data object; with bInit false no values or descriptors are created, so
     * get returns null for every field.
     */
    public ListItemProperties(int nParentHeight, final IXoneObject dataObject, List<PropData> listProps, int nResourceId, boolean bInit) throws Exception {
        this.dataObject = dataObject;
        bIsSelected = false;
        nIndex = -1;

        if (dataObject == null) {
            dataCollection = null;
            sId = null;
            nId = 0L;
            nHeight = -1;
        } else {
            dataCollection = dataObject.getOwnerCollection();

            sCollectionName = dataCollection.getName();

            sId = dataObject.GetObjectIdString();
            nId = 0L;

            // Without an id string the row can only be identified by its index in the owner
            // collection.
            if (TextUtils.isEmpty(sId))
                nIndex = dataCollection.ObjectIndex(dataObject);

            if (bInit) {
                populatePropData(dataObject, listProps, nResourceId);
            }

            // The colorview prop names a field whose value is the colour; that value is cast to
            // String.
            IXmlNode nodeProp = dataCollection.GetNode("prop", "colorview", "true");
            if (nodeProp != null)
                setColorView((String) dataObject.get(nodeProp.getAttrValue("name")));

            // Fallback applies when the flagged field is missing or empty.
            if (TextUtils.isEmpty(sColorView))
                sColorView = dataCollection.CollPropertyValue("cell-bgcolor");

            String sHeight = dataCollection.CollPropertyValue("cell-height");
            if (TextUtils.isEmpty(sHeight))
                nHeight = -2;
            else
                nHeight = Utils.getDimensionFromString(sHeight, nParentHeight);


            //TODO: Verify if can be null;
            String borderColor = dataCollection.CollPropertyValue("cell-border-color");
            // When unset, nBorderColor keeps its default 0, which Android treats as transparent;
            // Color.parseColor throws IllegalArgumentException for an unrecognised colour string.
            if(!TextUtils.isEmpty(borderColor))
                nBorderColor = Color.parseColor(borderColor);

            // A missing width yields 2 pixels' worth of value, the same default as the selected
            // border width below.
            nBorderWidth = Utils.getIntegerValue(dataCollection.CollPropertyValue("cell-border-width"), 2);

            // Blue is the default selection border and is replaced only when
            // "cell-selected-border-color" is non-empty.
            nSelectedBorderColor = Color.BLUE;
            borderColor = dataCollection.CollPropertyValue("cell-selected-border-color");
            if(!TextUtils.isEmpty(borderColor))
                nSelectedBorderColor = Color.parseColor(borderColor);

            nSelectedBorderWidth = NumberUtils.SafeToInt(dataCollection.CollPropertyValue("cell-selected-border-width"), 2);

            // Width falls back to "100%" and height to "-2" when the collection property gives
            // nothing.
            sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("width"), "100%");
            sGroupHeight = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("height"), "-2");
        }
    }

    /**
     * For each listed property the value is snapshotted first, then the descriptor type is chosen
     * from the field's "type": "IMG" or "PH" gives an image, a type starting with "D" a date box,
     * anything else a text box.
     */
    private void populatePropData(final IXoneObject dataObject, List<PropData> listProps, int nResourceId) throws Exception {

        for (PropData prop : listProps) {
            final String sFieldName = prop.getPropName();

            String sFrameName = dataObject.FieldPropertyValue(sFieldName, "frame");
            String sType = dataObject.FieldPropertyValue(sFieldName, "type");

            Object objVal = dataObject.get(sFieldName);
            // Storing "" instead of null keeps the Hashtable put from throwing.
            if(objVal == null)
                addValue(sFieldName, "");
            else
                addValue(sFieldName, objVal);

            if(isImageItem(sType)) {
                addItem(sFieldName, new XoneCSSImage(dataObject, sFieldName, nResourceId));
            } else {
                if(sType.startsWith("D")) {
                    XoneCSSDateBox dateObj = new XoneCSSDateBox(sFieldName, sFrameName, sType, nResourceId);
                    // The descriptor is registered before loadCssTextBox runs, so it is already in
                    // mapBaseCss when loading happens.
                    addItem(sFieldName, dateObj);
                    dateObj.loadCssTextBox(dataObject);
                } else {
                    XoneCSSTextBox textObj = new XoneCSSTextBox(sFieldName, sFrameName, sType, nResourceId);
                    addItem(sFieldName, textObj);
                    textObj.loadCssTextBox(dataObject);
                }
            }

            // Only fields inside a frame trigger the frame chain walk.
            if(!TextUtils.isEmpty(sFrameName))
                populateFrameData(dataObject, sFrameName, nResourceId);

        }
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    private void addValue(String sKey, Object objValue) {
        if(mapValues == null) {
            mapValues = new Hashtable<>();
        }

        mapValues.put(sKey, objValue);
    }

    /**
     * Registers the frame, then follows that frame node's own "frame" attribute upward; for
     * example a field in frame "inner" whose node names "outer" registers both. The third
     * parameter is passed on as the resource id.
     */
    private void populateFrameData(final IXoneObject dataObject, String sFrameName, int nItemIndex) throws Exception {
        addFrameItem(dataObject, sFrameName, nItemIndex);
        String sNextFrame = dataObject.NodePropertyValue("frame", sFrameName, "frame");
        if(!TextUtils.isEmpty(sNextFrame)) {
            populateFrameData(dataObject, sNextFrame, nItemIndex);
        }
    }

    /**
     * Collection overload: text boxes only, built from collection metadata with the grid-header
     * flag, and no values stored.
     */
    private void populatePropData(final IXoneCollection dataCollection, List<PropData> listProps, int nResourceId) throws Exception {

        for (PropData prop : listProps) {
            final String sFieldName = prop.getPropName();
            addItem(sFieldName, new XoneCSSTextBox(dataCollection, sFieldName, nResourceId, bIsGridHeader));
        }
    }

    /**
     * The first descriptor registered for a frame name is kept and later ones are skipped.
     */
    private void addFrameItem(IXoneObject dataObject, String sFrameName, int nResourceId) throws Exception {

        String sFrameKey = "##FRAME##" + sFrameName;
        if(mapFrameCss == null)
            mapFrameCss = new Hashtable<>();
        else if(mapFrameCss.containsKey(sFrameKey))
            return;

        mapFrameCss.put(sFrameKey, new XoneCSSFrame(dataObject, sFrameName, nResourceId));
    }

    /**
     * Returns the descriptor previously stored for the field, or null; a null objCss is ignored
     * and not stored.
     */
    public XoneCSSBaseObject addItem(String sFieldName, XoneCSSBaseObject objCss) {

        if(objCss != null) {
            if (mapBaseCss == null)
                mapBaseCss = new Hashtable<>();

            return mapBaseCss.put(sFieldName, objCss);
        }

        return null;
    }

    @Override
    @Nullable
    public XoneCSSBaseObject getItem(String sFieldName) {

        // Empty names never match, and a map never created means no descriptors exist.
        if(TextUtils.isEmpty(sFieldName))
            return null;

        if(mapBaseCss == null)
            return null;

        return mapBaseCss.get(sFieldName);
    }

    @Override
    @Nullable
    public XoneCSSBaseObject getFrameItem(@NonNull String sFrameName) {

        if(mapFrameCss == null)
            return null;

        // Same prefix as in addFrameItem, otherwise no frame key would match.
        String sFrameKey = "##FRAME##" + sFrameName;

        if(TextUtils.isEmpty(sFrameName) || !mapFrameCss.containsKey(sFrameKey))
            return null;

        return mapFrameCss.get(sFrameKey);
    }

    @Override
    public String getsID() {
        return sId;
    }

    /**
     * Prefers the string id, then a positive numeric id, else null.
     */
    public Object getID() {
        if (sId != null)
            return sId;

        if (nId > 0L)
            return nId;

        return null;
    }

    @Override
    public void setColorView(String sColor) {
        sColorView = sColor;
    }

    @Override
    public String getColorView() {
        return sColorView;
    }

    @Override
    public int getCellHeight(Context ctx, int parentWidth, int parentHeight, int position) {
        return 0;
    }

    @Override
    public void setIsSelected(boolean bIsSelected) {
        this.bIsSelected = bIsSelected;
    }

    @Override
    public boolean isSelected() {
        return bIsSelected;
    }

    public void setIndex(int nIndex) {
        this.nIndex = nIndex;
    }

    @Override
    public int getIndex() {
        return nIndex;
    }

    @Override
    public Filter getFilter() {
        // A single item has no filter
        return null;
    }

	@Override
    public int getBorderColor() {
        return nBorderColor;
    }

    @Override
    public int getSelectedBorderColor() {
        return nSelectedBorderColor;
    }

    @Override
    public int getBorderWidth() {
        return nBorderWidth;
    }

    public void setBorderWidth(int nBorderWidth) {
        this.nBorderWidth = nBorderWidth;
    }

    @Override
    public int getSelectedBorderWidth() {
        return nSelectedBorderWidth;
    }

    @Override
    public int getCellHeight() {
        return nHeight;
    }

    @Override
    public String getGroupWidth() {
        return sGroupWidth;
    }

    @Override
    public String getGroupHeight() {
        return sGroupHeight;
    }

    /**
     * These forwarding methods need a non-null dataCollection, which is absent when the row was
     * built from a null object or collection.
     */
    @Override
    public String FieldPropertyValue(String aField, String aPropName) throws Exception {
        return dataCollection.FieldPropertyValue(aField, aPropName);
    }

    @Override
    public String FieldPropertyValue(String aField, String aPropName, boolean aAdvanced) throws Exception {
        return dataCollection.FieldPropertyValue(aField, aPropName, aAdvanced);
    }

    @Override
    public String NodePropertyValue(String aNode, String aAttr, String aPropName) throws Exception {
        return dataCollection.NodePropertyValue(aNode, aAttr, aPropName);
    }

    @Override
    public String NodePropertyValue(String aNode, String aAttr, String aPropName, boolean aAdvanced) throws Exception {
        // Forwards to the three-argument overload, so aAdvanced is not passed on.
        return dataCollection.NodePropertyValue(aNode, aAttr, aPropName);
    }

    public void setLayout(XoneLayout dataLayout) {
        this.dataLayout = dataLayout;
    }

    @Override
    public XoneLayout getLayout() {
        return dataLayout;
    }

    @Override
    public void ClearCaches() {}

    @Override
    public String PrepareSqlString(String s) {
        return null;
    }

    @Override
    public boolean Save() {
        return true;
    }

    @Override
    public IXoneCollection Contents(String s) {
        return null;
    }

    @Override
    public IXmlNodeList GetNodeList(String s, String s1, String s2, boolean b) {
        return null;
    }

    @Override
    public boolean ExecuteNode(String s, Object[] objects) {
        return false;
    }

    @Override
    public String PropertyTitle(String aPropertyName) throws Exception {
        return dataCollection.PropertyTitle(aPropertyName);
    }

    /**
     * Script calls need a data object; a collection-built row has none.
     */
    @Override
    public <T> T DoRunScriptFunction(EventHolder eventHolder, Object[] objects) throws Exception {
        return dataObject.DoRunScriptFunction(eventHolder, objects);
    }

    @Override
    public <T> T DoRunScriptFunction(CharSequence buffer, CharSequence language, CharSequence fname, Object[] objects) throws Exception {
        return dataObject.DoRunScriptFunction(buffer, language, fname, objects);
    }

    @Override
    public void bind(boolean asNewRecord, Object... args) {
        // Unlike the script and event methods, bind tolerates a missing data object by logging and
        // returning.
        if (dataObject == null) {
            Utils.DebugLog("XoneAndroidFramework",
                    "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
        } else {
            dataObject.bind(asNewRecord, args);
        }
    }

    @Override
    public void bindVbscript(boolean asNewRecord, String formulainfo, String calculatedFormula, String btnResource) {
        if (dataObject == null) {
            Utils.DebugLog("XoneAndroidFramework",
                    "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
        } else {
            dataObject.bindVbscript(asNewRecord, formulainfo, calculatedFormula, btnResource);
        }
    }

    @Override
    public EventHolderList getEventCallback(String objectName, String eventName) {
        // Requires a non-null dataObject.
        return dataObject.getEventCallback(objectName, eventName);
    }

    @Override
    public EventHolderList getEventCallback(String s) {
        return dataObject.getEventCallback(s);
    }

    @Override
    public void SetPropertyValue(String s, Object o) {

    }

    @Override
    public void SetFieldPropertyValue(String s, String s1, String s2) {

    }

    @Override
    public String GetRawStringField(String fldName) {
        // When a snapshot exists, only it is consulted: a field absent from it yields "" even if a
        // descriptor exists. Descriptors are read only when no values were ever recorded, as in a
        // collection-built row.
        if(mapValues != null) {
            if(mapValues.containsKey(fldName))
                return StringUtils.SafeToString(mapValues.get(fldName));
        } else {
            XoneCSSBaseObject dataCss = getItem(fldName);
            // Image and frame descriptors are skipped here; only text boxes, including date boxes
            // if they extend XoneCSSTextBox, supply a value.
            if(dataCss instanceof XoneCSSTextBox) {
                XoneCSSTextBox textObj = (XoneCSSTextBox)dataCss;
                return textObj.getValue();
            }
        }

        return "";
    }

    @Override
    public IXoneCollection getOwnerCollection() {
        return dataCollection;
    }

    @Override
    public boolean FieldExists(String sFieldName) throws Exception {
        return dataCollection.FieldExists(sFieldName);
    }

    @Override
    public IXoneApp getOwnerApp() {
        return dataCollection.getOwnerApp();
    }

    @Override
    public Object get(String fldName) {
        // Same lookup order as GetRawStringField, but the descriptor path returns the original
        // value rather than the display value, and a miss returns null.
        if(mapValues != null) {
            if (mapValues.containsKey(fldName))
                return mapValues.get(fldName);
        } else {
            XoneCSSBaseObject dataCss = getItem(fldName);
            if(dataCss instanceof XoneCSSTextBox) {
                XoneCSSTextBox textObj = (XoneCSSTextBox)dataCss;
                return textObj.getOriginalValue();
            }

        }

        return null;
    }

    @Override
    public String GetObjectIdString() {
        return sId;
    }

    @Override
    public IXmlNode GetNode(String name) {
        return dataCollection.GetNode(name);
    }

    @Override
    public IXoneCollection Contents(int nIndex) {
        return null;
    }

    @Override
    public boolean ExecuteNode(String s) {
        return true;
    }

    @Override
    public boolean ExecuteNode(IXmlNode iXmlNode, Object[] objects) {
        return false;
    }

    /**
     * Reads only the snapshot and never falls back to descriptors.
     */
    @Override
    public Object GetPropertyValue(String fldName) {
        if(mapValues == null)
            return null;

        if(mapValues.containsKey(fldName))
            return mapValues.get(fldName);

        return null;
    }

    /**
     * Missing fields give 0; stored values are converted by NumberUtils, so "" from a null field
     * also goes through that conversion.
     */
    @Override
    public double GetDblVal(String fldName) {
        if(mapValues == null)
            return 0;

        if(mapValues.containsKey(fldName))
            return NumberUtils.SafeToDouble(mapValues.get(fldName));

        return 0;
    }

    @Override
    public long GetLong(String fldName) {
        if(mapValues == null)
            return 0;

        if(mapValues.containsKey(fldName))
            return NumberUtils.SafeToLong(mapValues.get(fldName));

        return 0;
    }

    @Override
    public int GetRawNumberField(String fldName) {

        if(mapValues == null)
            return 0;

        if(mapValues.containsKey(fldName))
            return NumberUtils.SafeToInt(mapValues.get(fldName));

        return 0;
    }

    @Override
    public String PropertyGroup(String s) {
        return null;
    }

    @Override
    public IXoneObject getRealDataObject() {
        return dataObject;
    }
}
