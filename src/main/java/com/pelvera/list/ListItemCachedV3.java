/*
 * Caches one data object's field values, hidden and disabled flags, evaluated CSS attributes and
 * collection-level cell styling, so a list row can be drawn from this snapshot instead of the live
 * object. The constructor merges the two CSS maps and then calls init. init walks the layout tree,
 * optional extra fields and evaluated attributes, then derives colors, borders and sizes from the
 * owning collection's properties. refreshItemCache repeats most of that work against a given
 * object. IXoneObject reads are answered from the cached value map, while metadata, variables,
 * scripts, binding and events are passed to the owning collection or the wrapped object.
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
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneEvalData;

import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArraySet;

import xone.interfaces.IUpdatableCssObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Stands in for the wrapped IXoneObject inside list code. Many write and query members here are
 * no-ops that return fixed values, so callers that need real behaviour should use
 * getRealDataObject.
 */
public class ListItemCachedV3 implements Filterable, IXoneObject, IListItem, IXoneCSSBaseObject, IDynamicLayout
{
	/**
	 * Background color for the unselected state, taken from the colorview field or from the
	 * collection's cell properties.
	 */
	private String sColorView;
    private String sSelectedColorView;
	private boolean bIsSelected;
	private boolean bIsHidden;
	/**
	 * Position in the owning collection, used as the identity only when sId is empty; it is -1
	 * until init resolves it.
	 */
	private int nIndex;
	private int nBorderColor;
    private int nSelectedBorderColor;
	private String sHeight;
	private int nBorderWidth;
	private int nSelectedBorderWidth;
	/**
	 * True only when cell-border-color is non-empty; otherwise nBorderColor keeps its default of
	 * 0.
	 */
	private boolean hasBorder;
	private String sGroupWidth;
	private String sGroupHeight;
	private String sCollectionName;
	private String sId;
    /**
     * Private copy of the list's CSS objects, in which frame entries replace list entries that
     * have the same name.
     */
    private final Hashtable<String, XoneCSSBaseObject> mapCssObjects;
    private final IXoneObject dataObject;
    /**
     * Maps a property name to its cached value; a null field value is stored as an empty string,
     * because Hashtable rejects null values.
     */
    private Hashtable<String, Object> mapValues;
    private Hashtable<String, Boolean> mapHiddenProperties;
    private Hashtable<String, Boolean> mapDisabledProperties;
    private IXoneCollection dataCollection;
    private final XoneDataLayout dataLayout;
    private final MapEvaluatedAttributes mapEvaluatedAttributes;
    /**
     * Optional field names to cache in addition to those the layout names; may be null.
     */
    private final String[] extraProps;

    public ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> mapCssObjects, Hashtable<String, XoneCSSBaseObject> mapFrameCssObjects, IXoneObject dataObject, XoneDataLayout dataLayout) throws Exception {
        // Same as the five-argument constructor, with no extra properties.
        this(mapCssObjects, mapFrameCssObjects, dataObject, dataLayout, null);
    }

    public ListItemCachedV3(Hashtable<String, XoneCSSBaseObject> mapCssObjects, Hashtable<String, XoneCSSBaseObject> mapFrameCssObjects, IXoneObject dataObject, XoneDataLayout dataLayout, String[] extraProps) throws Exception {
        // The clone keeps the merge below from changing the caller's map. Hashtable.clone is
        // shallow, so the CSS objects themselves are still shared.
        this.mapCssObjects = (Hashtable<String, XoneCSSBaseObject>) mapCssObjects.clone();
        for (String s : mapFrameCssObjects.keySet())
            this.mapCssObjects.put(s, mapFrameCssObjects.get(s));
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        mapEvaluatedAttributes = new MapEvaluatedAttributes();
        // The collection must be captured before init, which reads its name, id field and cell
        // properties.
        dataCollection = dataObject.getOwnerCollection();
        this.extraProps = extraProps;
        // init reads every field assigned above, so it must run last.
        init();
    }

    /**
     * Builds the whole cache for dataObject. Every exception it raises, including colorview type
     * errors and bad color strings, propagates out of the constructor.
     */
    private void init() throws Exception {
        bIsSelected = false;
		nIndex = -1;
		mapValues = new Hashtable<String, Object>();
		mapHiddenProperties = new Hashtable<String, Boolean>();
		mapDisabledProperties = new Hashtable<String, Boolean>();
        sCollectionName = dataCollection.getName();
        sId = dataObject.GetObjectIdString();
        String sIdField = dataCollection.getIdFieldName();
        // With no id string, the row is identified by its index in the collection. When the id
        // field is not literally "ID", the id is also cached under that field's name, which relies
        // on mapValues having been created just above.
        if(TextUtils.isEmpty(sId)) {
            nIndex = dataObject.getOwnerCollection().ObjectIndex(dataObject);
        } else if (! TextUtils.equals(sIdField, "ID"))
            SetPropertyValue(sIdField, sId);

        if(dataLayout != null) {
            // The host must be set before isHidden and fillPropValues so the layout evaluates
            // against this object.
            dataLayout.setHost(dataObject);
            bIsHidden = dataLayout.isHidden();
            fillPropValues(dataObject, dataLayout);
        }
        if(extraProps != null)
            fillExtraPropValues(dataObject, extraProps);
        fillEvaluatedProps(dataObject);
        // Takes the single prop node marked colorview="true". A type other than "T", or a missing
        // type, aborts construction with IllegalArgumentException.
        IXmlNode nodeDataProperty = dataObject.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
        if (nodeDataProperty != null) {
            String sPropName = nodeDataProperty.getAttrValue("name");
            String sPropType = nodeDataProperty.getAttrValue("type");
            if (TextUtils.isEmpty(sPropType) || sPropType.compareTo("T") != 0) {
                throw new IllegalArgumentException("Colorview property " + sPropName + " must be a type=\"T\"");
            }
            setColorView((String) dataObject.get(sPropName));
        }
        //Si no hubo color por colorview entonces buscamos el ""cell-even-color"
        if (TextUtils.isEmpty(sColorView)) {
            // When cell-even-color is set, sColorView is left empty rather than taking
            // cell-bgcolor.
            if (TextUtils.isEmpty(dataObject.getOwnerCollection().CollPropertyValue("cell-even-color")))
                sColorView = dataObject.getOwnerCollection().CollPropertyValue("cell-bgcolor");
            else sColorView = "";
        }

        // The cell-selected-bgcolor value is combined with sColorView through the XoneCSS helper,
        // with sColorView passed as the second argument.
        sSelectedColorView = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"), sColorView);
		sHeight = dataObject.getOwnerCollection().CollPropertyValue("cell-height");

        String sBorderColor = dataCollection.CollPropertyValue("cell-border-color");
        if(!TextUtils.isEmpty(sBorderColor)) {
            // Color.parseColor throws IllegalArgumentException for an unknown color string.
            nBorderColor = Color.parseColor(sBorderColor);
            hasBorder = true;
        } else {
            hasBorder = false;
        }
        // A border width of 2 is passed as the default.
        nBorderWidth = Utils.getIntegerValue(dataCollection.CollPropertyValue("cell-border-width"), 2);

        // The selected border color starts as Color.BLUE and is replaced only by a non-empty
        // cell-selected-border-color.
        nSelectedBorderColor = Color.BLUE;
        String sSelectedBorder = dataCollection.CollPropertyValue("cell-selected-border-color");
        if(!TextUtils.isEmpty(sSelectedBorder))
            nSelectedBorderColor = Color.parseColor(sSelectedBorder);
        // nBorderWidth is passed as the default here, so the selected width can follow the normal
        // width.
        nSelectedBorderWidth = NumberUtils.SafeToInt(dataCollection.CollPropertyValue("cell-selected-border-width"), nBorderWidth);

        // Group size defaults are passed as "100%" for width and "-2" for height.
        sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("width"), "100%");
        sGroupHeight = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("height"), "-2");
    }

    /**
     * Re-reads the cache from the given object, unlike init in several ways. The maps are not
     * recreated, so keys the new object does not overwrite keep older values. sId and
     * dataCollection stay as they were. The colorview type is not checked, cell-even-color is
     * ignored, and the selected border width falls back to 2.
     */
    public void refreshItemCache(IXoneObject dataObject) throws Exception {
        if(TextUtils.isEmpty(sId)) {
            // The index is taken from the passed object's collection, not from the stored
            // dataCollection.
            nIndex = dataObject.getOwnerCollection().ObjectIndex(dataObject);
        }
        if(dataLayout != null) {
            // The layout is re-hosted so that hidden flags and values come from the passed object.
            dataLayout.setHost(dataObject);
            bIsHidden = dataLayout.isHidden();
            fillPropValues(dataObject, dataLayout);
        }
        if(extraProps != null)
            fillExtraPropValues(dataObject, extraProps);
        fillEvaluatedProps(dataObject);
        IXmlNode nodeDataProperty = dataObject.getOwnerCollection().getProperties().SelectSingleNode("prop", "colorview", "true");
        if (nodeDataProperty != null) {
            String sPropName = nodeDataProperty.getAttrValue("name");
            // When no colorview prop exists, sColorView keeps the value it had before this call.
            setColorView((String) dataObject.get(sPropName));
        }
        //Si no hubo color por colorview entonces buscamos el "cell-bgcolor"
        if (TextUtils.isEmpty(sColorView)) {
            sColorView = dataObject.getOwnerCollection().CollPropertyValue("cell-bgcolor");
        }

        sSelectedColorView = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor"), sColorView);
        sHeight = dataObject.getOwnerCollection().CollPropertyValue("cell-height");

        String sBorderColor = dataCollection.CollPropertyValue("cell-border-color");
        if(!TextUtils.isEmpty(sBorderColor)) {
            nBorderColor = Color.parseColor(sBorderColor);
            hasBorder = true;
        } else {
            hasBorder = false;
        }
        nBorderWidth = Utils.getIntegerValue(dataCollection.CollPropertyValue("cell-border-width"), 2);

        nSelectedBorderColor = Color.BLUE;
        String sSelectedBorder = dataCollection.CollPropertyValue("cell-selected-border-color");
        if(!TextUtils.isEmpty(sSelectedBorder))
            nSelectedBorderColor = Color.parseColor(sSelectedBorder);
        nSelectedBorderWidth = NumberUtils.SafeToInt(dataCollection.CollPropertyValue("cell-selected-border-width"), 2);

        sGroupWidth = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("width"), "100%");
        sGroupHeight = XoneCSS.getStringValueFromMultiplesValues(dataObject.getOwnerCollection().CollPropertyValue("height"), "-2");
    }

    /**
     * Each collection attribute has the form "type:attr" and is split at the first colon, so
     * "label:color" gives CSS item "label" and attribute "color". Entries without a colon are
     * skipped. Only CSS items implementing IUpdatableCssObject write into mapEvaluatedAttributes.
     */
    private void fillEvaluatedProps(IXoneObject objectData) throws Exception {
        CopyOnWriteArraySet<String> attrs = objectData.getOwnerCollection().getEvaluatedAttributes();
        // The clear below runs only when attributes exist, so a null set leaves earlier evaluated
        // values in place.
        if(attrs == null)
            return;
        mapEvaluatedAttributes.clear();
        for(String attr : attrs) {
            int nColonPos = attr.indexOf(':');
            if(nColonPos < 0)
                continue;
            String sType = attr.substring(0, nColonPos);
            String sAttr = attr.substring(nColonPos + 1);

            XoneCSSBaseObject item = getItem(sType);
            if(item instanceof IUpdatableCssObject)
                ((IUpdatableCssObject) item).updateGridAttribute(mapEvaluatedAttributes, objectData, sType, sAttr);
        }
    }

    @Override
    public String getCollName() {
        return sCollectionName;
    }

    /**
     * Walks the layout tree depth-first in its ordered-key order. Hidden and disabled flags are
     * recorded for every node, including containers. A prop name that repeats overwrites the
     * earlier entry.
     */
    private void fillPropValues(IXoneObject dataObject, XoneDataLayout root) throws Exception {
        for(String sKey : root.getOrderedKeys()) {
            XoneDataLayout dataLayout = root.get(sKey);
            String sPropName = dataLayout.getPropData().getPropName();
            String sPropType = dataObject.FieldPropertyValue(sPropName, "type");

            // A field with no declared type is treated as text "T".
            if(TextUtils.isEmpty(sPropType))
                sPropType = "T";

            // Values are cached for every node except containers and fields whose type starts with
            // "B" or is exactly "Z" or "TL"; those nodes get only their flags.
            if(!(dataLayout.isContainer() || sPropType.startsWith("B") || sPropType.equals("Z") || sPropType.equals("TL"))) {
                Object objValue = dataObject.get(sPropName);
                if (objValue == null)
                    mapValues.put(sPropName, "");
                else
                    mapValues.put(sPropName, objValue);
            }

            mapHiddenProperties.put(sPropName, dataLayout.isHidden());
            mapDisabledProperties.put(sPropName, dataLayout.isDisabled());

            // Recursion into containers picks up nested fields.
            if(dataLayout.isContainer())
                fillPropValues(dataObject, dataLayout);
        }
    }

    /**
     * Adds each listed field not already cached by the layout and marks it both hidden and
     * disabled. A field already present keeps its layout value and flags.
     */
    private void fillExtraPropValues(IXoneObject dataObject, String[] extraProps) throws Exception {
        for(String sKey : extraProps) {
            if(!mapValues.containsKey(sKey)) {
                Object objValue = dataObject.get(sKey);
                if (objValue == null)
                    mapValues.put(sKey, "");
                else
                    mapValues.put(sKey, objValue);
                mapHiddenProperties.put(sKey, true);
                mapDisabledProperties.put(sKey, true);
            }
        }
    }

	@Override
	public XoneCSSBaseObject getItem(String cssName) {
		
		XoneCSSBaseObject item = null;
		
		// A null or empty name returns null without a lookup, since Hashtable.get throws
		// NullPointerException on a null key.
		if(!TextUtils.isEmpty( cssName )){
			item = mapCssObjects.get(cssName);
		}
		
		return item;
	}

    @Override
    public XoneCSSBaseObject getFrameItem(String cssName) {
        // Frame items live in the same merged map, so this is an ordinary lookup.
        return getItem(cssName);
    }

    /**
     * A String id matches only a non-empty sId that is equal to it. Any other id is converted with
     * NumberUtils.SafeToLong and matches when the result is 0.
     */
    public boolean checkId(Object id) {

        boolean bRet = false;

        if (id instanceof String) {
            if (TextUtils.isEmpty(sId))
                return false;
            bRet = TextUtils.equals((String) id, sId);
        } else
            bRet = NumberUtils.SafeToLong(id) == 0;

        return bRet;
    }

    @Override
	public String getsID() {
		return sId;
	}

	/**
	 * Returns sId as a String when it is non-empty, otherwise nIndex boxed as an Integer.
	 */
	public Object getID() {
		if (! TextUtils.isEmpty(sId))
			return sId;
		return nIndex;
	}
	
	/**
	 * If the item has an id string, that id is replaced by the decimal form of nId, so setID(7)
	 * turns "abc" into "7". Otherwise nIndex is set.
	 */
	public void setID(int nId){
		if (! TextUtils.isEmpty(sId))
			sId = String.valueOf(nId);
		else nIndex = nId;
	}

    @Override
	public void setColorView(String value) {
		sColorView = value;
	}
	
	@Override
	public String getColorView() {
		// The selection flag decides which of the two precomputed colors is returned.
		if (bIsSelected)
			return sSelectedColorView;
		else return sColorView;
	}

    @Override
	public void setIsSelected(boolean value) {
		bIsSelected = value;
	}
	
	@Override
	public boolean isSelected() {
		return bIsSelected;
	}

    public void setIndex(int n) { nIndex = n; }

    @Override
    public int getIndex() {
        return nIndex;
    }

	@Override
	public int getCellHeight() {
		// Always returns -1; the overload below resolves the configured cell-height.
		return -1;
	}

    @Override
    public int getBorderColor() {
        // Returns the selected values while selected. getSelectedBorderColor and
        // getSelectedBorderWidth return the selected values regardless of selection.
        if (bIsSelected)
            return nSelectedBorderColor;
        else return nBorderColor;
    }

    public boolean getHasBorder() {
        return hasBorder;
    }

    @Override
    public int getSelectedBorderColor() {
        return nSelectedBorderColor;
    }

    public void setBorderWidth(int value) { nBorderWidth = value; }

    @Override
    public int getBorderWidth() {
        if (bIsSelected)
            return nSelectedBorderWidth;
        else return nBorderWidth;
    }

    @Override
    public int getSelectedBorderWidth() {
        return nSelectedBorderWidth;
    }

    @Override
	public int getCellHeight(Context context, int refW, int refH, int nDefaultHeight) {
		// sHeight is converted against the reference width and height, with nDefaultHeight as the
		// fallback.
		return Utils.getDimensionFromString(context, sHeight, refW, refH, nDefaultHeight);
	}

    @Override
    public String getGroupWidth() {
        return sGroupWidth;
    }

    @Override
    public String getGroupHeight() {
        return sGroupHeight;
    }

    /*
	 * IXoneObject implementation
	 */
	@Override
	public Object get(String sPropName) {
        Object value = null;

        // A key missing from the cache gives null; the live data object is never queried here.
        if(mapValues != null) {
            if (mapValues.containsKey(sPropName))
                value = mapValues.get(sPropName);
        } else {
            XoneCSSBaseObject item = getItem(sPropName);
            if(item instanceof XoneCSSTextBox)
                value = ((XoneCSSTextBox)item).getOriginalValue();
        }

        return value;

	}

	@Override
	public IXoneCollection getOwnerCollection() {
		return dataCollection;
	}
	
	@Override
	public boolean FieldExists(String sPropName) throws Exception {
		return dataCollection.FieldExists(sPropName);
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
	public IXmlNode GetNode(String sNodeFolder) {
		return dataCollection.GetNode(sNodeFolder);
	}
	
	@Override
	public String GetRawStringField(String sPropName) {
		
	
		// A cached value is converted with SafeToString, and a missing key gives an empty string.
		if(mapValues != null) {
			if(mapValues.containsKey(sPropName))
				return StringUtils.SafeToString(mapValues.get(sPropName));
			return "";
		} else {
			XoneCSSBaseObject item = getItem(sPropName);
			if(item instanceof XoneCSSTextBox)
				return ((XoneCSSTextBox)item).getValue();
		}
		
		return "";
	}
	
	@Override
	public void SetPropertyValue(String sPropName, Object sValue) {
		// Hashtable.put throws NullPointerException on a null key or value. That is caught and
		// printed, so such a write is dropped.
		try {
			mapValues.put(sPropName, sValue);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public Object GetPropertyValue(String sPropName) {
		
		// A missing key gives null here, while the numeric getters below give 0.
		if(mapValues.containsKey(sPropName))
			return mapValues.get(sPropName);
		
		return null;
	}

	@Override
	public double GetDblVal(String sPropName) {
		
		if(mapValues.containsKey(sPropName))
			return NumberUtils.SafeToDouble(mapValues.get(sPropName));
		
		return 0;
	}

	@Override
	public long GetLong(String sPropName) {
		
		if(mapValues.containsKey(sPropName))
			return NumberUtils.SafeToLong(mapValues.get(sPropName));
		
		return 0;
	}

	@Override
	public int GetRawNumberField(String sPropName) {
		if(mapValues.containsKey(sPropName))
			return NumberUtils.SafeToInt(mapValues.get(sPropName));
		
		return 0;
	}

	@Override
	public MapEvaluatedAttributes getEvaluatedAttrs() {
		return mapEvaluatedAttributes;
	}

    @Override
    public <T> T DoRunScriptFunction(final EventHolder eHolder, final Object[] objArgs) throws Exception {
        // Scripts run on the wrapped object, not on this cache.
        return dataObject.DoRunScriptFunction(eHolder, objArgs);
    }

    @Override
    public boolean isHidden() {
        return bIsHidden;
    }

    @Override
    public boolean isHidden(String name) {

        // A name not recorded by the layout or the extra properties counts as visible; isDisabled
        // likewise counts it as enabled.
        if(mapHiddenProperties != null && mapHiddenProperties.containsKey(name))
            return mapHiddenProperties.get(name);

        return false;
    }

    @Override
    public boolean isDisabled(String name) {

        if(mapDisabledProperties != null && mapDisabledProperties.containsKey(name))
            return mapDisabledProperties.get(name);

        return false;
    }

    @Override
    public <T> T DoRunScriptFunction(CharSequence sCollName, CharSequence sEventName, CharSequence sScript, Object[] objArgs) throws Exception {
        return dataObject.DoRunScriptFunction(sCollName, sEventName, sScript, objArgs);
    }

    @Override
    public boolean ExecuteNode(String sNodeName) {
        // Returns true without running anything; the other ExecuteNode overloads return false.
        return true;
    }

    @Override
    public boolean ExecuteNode(String name, Object[] objArgs) {
        return false;
    }

    @Override
    public boolean ExecuteNode(IXmlNode node, Object[] objArgs) {
        return false;
    }

    @Override
    public String FieldPropertyValue(String propName, String attrName) throws Exception {
        String sRet = null;
        // A per-row evaluated attribute takes precedence over the collection's static field
        // definition.
        if(mapEvaluatedAttributes.containsAttribute(propName, attrName))
            sRet = StringUtils.SafeToString(mapEvaluatedAttributes.getAttributeValue(propName, attrName));
        else
            sRet = dataCollection.FieldPropertyValue(propName, attrName);
        return sRet;
    }

    @Override
    public String FieldPropertyValue(String propName, String attrName, boolean bParentNode) throws Exception {
        // This overload always reads from the collection and ignores evaluated attributes.
        return dataCollection.FieldPropertyValue(propName, attrName, bParentNode);
    }

    @Override
    public String NodePropertyValue(String nodePath, String propName, String attrName) throws Exception {
        String sRet = null;
        if(mapEvaluatedAttributes.containsAttribute(propName, attrName))
            sRet = StringUtils.SafeToString(mapEvaluatedAttributes.getAttributeValue(propName, attrName));
        else
            sRet = dataCollection.NodePropertyValue(nodePath, propName, attrName);
        return sRet;
    }

    @Override
    public String NodePropertyValue(String sNodePath, String sPropName, String sAttrName, boolean bParentNode) throws Exception {
        // bParentNode is not passed on; the three-argument collection call is used.
        return dataCollection.NodePropertyValue(sNodePath, sPropName, sAttrName);
    }

    @Override
    public XoneDataLayout getLayout() {
        return dataLayout;
    }

    @Override
    public void SetFieldPropertyValue(String sPropName, String sAttrName, String sValue) {
    }

    @Override
    public String PrepareSqlString(String params) {
        return null;
    }

    @Override
    public String PropertyGroup(String sPropName) {
        return null;
    }

    @Override
    public String PropertyTitle(String sPropName) throws Exception {
        return dataCollection.PropertyTitle(sPropName);
    }

    @Override
    public IXmlNodeList GetNodeList(String sNodeFolder, String sPropName, String sPropValue, boolean bOnlyOne) {
        return null;
    }

    @Override
    public void put(String sKey, Object value) {
    }

    @Override
    public void put(String s, long l) {
    }

    /**
     * Returns true without saving anything.
     */
    @Override
    public boolean Save() {
        return true;
    }

    @Override
    public String getPropType() {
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

    @Override
    public Object getOldItem(String s) {
        return null;
    }

    @Override
    public String getPropName() {
        return null;
    }

    @Override
    public String getPropFrame() {
        return null;
    }

    @Override
    public Object getVariables(String name) {
        // Variables are stored on the collection, so every item of that collection shares them.
        return dataCollection.getVariables(name);
    }

    @Override
    public void setVariables(String name, Object value) {
        dataCollection.setVariables(name, value);
    }

    @Override
    public void putVariables(String s, Object o) {

    }

    @Override
    public void ClearCaches() {

    }

    @Override
    public Hashtable<String, XoneEvalData> getFormulas() {
        return null;
    }

    @Override
    public void bind(boolean bForced, Object... objParams) {
        // Logs and returns instead of throwing when there is no wrapped object; bindVbscript does
        // the same.
        if(dataObject == null) {
            Utils.DebugLog("XoneAndroidFramework", "bind() called on ListItemCachedV3 but no data object found. Ignoring.");
            return;
        }
        dataObject.bind(bForced, objParams);
    }

    @Override
    public void bindVbscript(boolean bForced, String sFrameName, String sCollName, String sScript) {
        if(dataObject == null) {
            Utils.DebugLog("XoneAndroidFramework", "bindVbscript() called on ListItemCachedV3 but no data object found. Ignoring.");
            return;
        }
        dataObject.bindVbscript(bForced, sFrameName, sCollName, sScript);
    }

    @Override
    public EventHolderList getEventCallback(String objectName, String eventName) {
        // Event lookups go straight to the wrapped object, with no null check.
        return dataObject.getEventCallback(objectName, eventName);
    }

    @Override
    public EventHolderList getEventCallback(String s) {
        return dataObject.getEventCallback(s);
    }

    @Override
    public IXoneCollection Contents(int n) {
        return null;
    }

    @Override
    public IXoneCollection Contents(String s) {
        return null;
    }

    @Override
    public Filter getFilter() {
        // No filtering is offered; null is returned.
        return null;
    }

    @Override
    public IXoneObject getRealDataObject() {
        // Gives callers the live object behind this snapshot for anything the cache does not hold.
        return dataObject;
    }
}
