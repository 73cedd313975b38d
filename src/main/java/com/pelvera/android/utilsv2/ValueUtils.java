package com.pelvera.android.utilsv2;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

/**
 * Values that may be set either on the property or on its contents collection.
 */
public class ValueUtils {

    private ValueUtils() {
    }

    /**
     * The property's own attribute wins; when it is empty, the contents collection's attribute of
     * the same name is used.
     */
    public static String getMultiplePropertyValue(String sPropName, String sAttrName, IXoneObject dataObject, IXoneCollection contents) throws Exception {
        String sValue = dataObject.FieldPropertyValue(sPropName, sAttrName);
        // isEmpty treats null and "" alike. With no contents the property's own value is returned
        // even when it is empty or null.
        if (!TextUtils.isEmpty(sValue) || contents == null)
            return sValue;

        // The contents attribute is read under the same attribute name; sPropName is not used for
        // it.
        return contents.CollPropertyValue(sAttrName);
    }
}
