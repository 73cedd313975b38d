/*
 * Holds the text colour, background colour, background image and content-box flag for one
 * property, read from the object's field properties at construction. Each colour falls back to a
 * fixed ARGB default when the property is empty.
 */
package com.pelvera.android.CSS;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import xone.utils.StringUtils;

public class XoneCSSContent extends XoneCSSBaseObject
{
    public String sForecolor, sBGcolor;
    public String sBKImagen;
    public boolean bContentBox;

    public XoneCSSContent(@NonNull IXoneObject xoneObject, @NonNull PropData propData) throws Exception
    {
        this(xoneObject, propData.getPropName());
    }

    public XoneCSSContent(@NonNull IXoneObject xoneObject, @NonNull String sPropName) throws Exception
    {
        super(xoneObject, sPropName, 1);

        // Both "labelbox" and "border" must parse true, with true passed as the default, for the
        // content box to be on.
        if (StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(sPropName, "labelbox"), true)
                && StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(sPropName, "border"), true))
            bContentBox = true;
        else bContentBox = false;

        // The default #FF000000 is opaque black, and the background default #00000000 is fully
        // transparent.
        sForecolor = getStringValueFromMultiplesValues(new String[]{ xoneObject.FieldPropertyValue(sPropName, "forecolor"), "#FF000000"});
        sBGcolor = getStringValueFromMultiplesValues(new String[] { xoneObject.FieldPropertyValue(sPropName, "bgcolor"), "#00000000" });
        // A null fallback lets sBKImagen stay null when no background image is set.
        sBKImagen = getStringValueFromMultiplesValues(new String[] { xoneObject.FieldPropertyValue(sPropName, "bkimagen"), null });
    }

    /**
     * Returns the first entry that is not an empty string, or null. For example, {"", "#FF000000"}
     * gives "#FF000000", and a null array gives null.
     */
    @Nullable
    public static String getStringValueFromMultiplesValues(String[] strValues)
    {
        if (strValues == null)
            return null;
        for (String sValue : strValues)
        {
            if ( ! StringUtils.IsEmptyString(sValue))
                return sValue;
        }
        return null;
    }
}
