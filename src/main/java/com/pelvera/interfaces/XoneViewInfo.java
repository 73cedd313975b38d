/*
 * Describes one field shown in a view: its type, its field name, its data object and that object's
 * owner collection, all captured at construction. The margin methods read the field's "lmargin"
 * and "tmargin" properties from the collection and strip the unit to get a number. They then scale
 * that number for a drag drop and append the original unit again.
 */
package com.pelvera.interfaces;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;

/**
 * DragEvent and View.getX/getY exist only from API level 11, the level this annotation names.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class XoneViewInfo {
    private final String sType;
    private final String sFieldName;
    private final IXoneObject dataObject;
    private final IXoneCollection dataCollection;

    public XoneViewInfo(String strType, String strFieldName, IXoneObject object) {
        sType = strType;
        sFieldName = strFieldName;
        dataObject = object;
        // object must be non-null, because its owner collection is read here.
        dataCollection = object.getOwnerCollection();
    }

    public String getType() {
        return sType;
    }

    public String getName() {
        return sFieldName;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public IXoneCollection getDataCollection() {
        return dataCollection;
    }

    public String getCollectionName() {
        return dataCollection.getName();
    }

    private float getLeftMargin() throws Exception {
        String sLmargin = dataCollection.FieldPropertyValue(sFieldName, "lmargin");
        if (TextUtils.isEmpty(sLmargin)) {
            return 0f;
        }

        // Strips the unit suffixes before parsing, so "12dp" becomes 12 and "50%" becomes 50,
        // while an empty or missing property gives 0. Any other leftover text makes
        // Float.parseFloat throw NumberFormatException.
        return Float.parseFloat(sLmargin
                .replace("px", "")
                .replace("dp", "")
                .replace("p", "")
                .replace("%", ""));
    }

    private float getTopMargin() throws Exception {
        String sLmargin = dataCollection.FieldPropertyValue(sFieldName, "tmargin");
        if (TextUtils.isEmpty(sLmargin)) {
            return 0f;
        }

        return Float.parseFloat(sLmargin
                .replace("px", "")
                .replace("dp", "")
                .replace("p", "")
                .replace("%", ""));
    }

    /**
     * Scales the stored margin by the ratio of the drop x to the view's current x. For example, a
     * margin of 10 with a drop at 300 and a view at 150 gives "20", plus the original unit. The
     * result is truncated to int, and a view at x 0 keeps the stored margin.
     */
    public String getNewLeftMargin(DragEvent event, View view) throws Exception {
        float lmar = getLeftMargin();
        float delta = view.getX();
        if (delta == 0f) {
            return ((int) lmar) + getLeftMarginUnit();
        }

        return ((int)((lmar * event.getX()) / delta))+getLeftMarginUnit();
    }

    /**
     * Applies getNewLeftMargin's scaling on the y axis using "tmargin". For example, a margin of
     * "8px" with a drop at y 240 and the view at y 120 gives "16px".
     */
    public String getNewTopMargin(DragEvent event, View view) throws Exception {
        float tmar = getTopMargin();
        float delta = view.getY();
        if (delta == 0f) {
            return ((int) tmar) + getTopMarginUnit();
        }

        return ((int)((tmar * event.getY()) / delta))+getTopMarginUnit();
    }

    public String getLeftMarginUnit() throws Exception {
        return getUnit(dataCollection.FieldPropertyValue(sFieldName, "lmargin"));
    }

    public String getTopMarginUnit() throws Exception {
        return getUnit(dataCollection.FieldPropertyValue(sFieldName, "tmargin"));
    }

    private static String getUnit(String strMargin) {
        String strUnit = "";

        // "dp" is checked before "p" because "12dp" also ends with "p" and would otherwise report
        // "p". A margin with no recognised suffix gives "".
        if (!TextUtils.isEmpty(strMargin)) {
            if (strMargin.endsWith("%"))
                strUnit = "%";
            else if (strMargin.endsWith("dp"))
                strUnit = "dp";
            else if (strMargin.endsWith("px"))
                strUnit = "px";
            else if (strMargin.endsWith("p"))
                strUnit = "p";
        }

        return strUnit;
    }

}
