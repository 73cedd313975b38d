/*
 * Converts objects and their collections into org.json structures. getJSONObject walks the
 * properties listed by the object's owner collection, and for type Z fields it calls getJSONArray
 * on the linked collection, which calls getJSONObject for each element again, so nested
 * collections serialize recursively. getObjecttoString renders one object as JSON text. When an
 * exception reaches getJSONObject or getJSONArray, its stack trace is printed and that method
 * returns null, discarding the partial output.
 */
package com.pelvera.db.json;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import org.json.JSONArray;
import org.json.JSONObject;

import xone.utils.StringUtils;

public class JSONSerializer {
    //region Public procedure
    public static JSONObject getJSONObject(@Nullable IXoneObject objXoneObject) {
        if (objXoneObject == null)
            return null;
        try {
            JSONObject objJSON = new JSONObject();
            int nPropCount = objXoneObject.getOwnerCollection().getPropertyCount();
            int nIndex = 0;
            while (nIndex < nPropCount) {
                String strPropertyName = objXoneObject.getOwnerCollection().PropertyName(nIndex);
                String strType = objXoneObject.FieldPropertyValue(strPropertyName, "type");
                // A missing type defaults to T; serialize is parsed with true passed as the
                // fallback.
                if (TextUtils.isEmpty(strType))
                    strType = "T";
                boolean bCanBeSerializated = StringUtils.ParseBoolValue(
                        objXoneObject.FieldPropertyValue(strPropertyName, "serialize"), true);
                // A field is skipped when serialize parses false or its type starts with B.
                if (bCanBeSerializated && strType.startsWith("B") == false) {
                    // A type Z field names, through its contents property, a linked collection
                    // that becomes a nested array of objects.
                    if ("Z".equals(strType)) {
                        IXoneCollection xoneCollection =
                                objXoneObject.Contents(objXoneObject.FieldPropertyValue(strPropertyName, "contents"));
                        objJSON.put(strPropertyName, getJSONArray(xoneCollection));
                    } else if (strType.startsWith("D")) {
                        // Types starting with D are written as text through SafeToString rather
                        // than as the raw object.
                        objJSON.put(strPropertyName, StringUtils.SafeToString(objXoneObject.get(strPropertyName)));
                    } else {
                        objJSON.put(strPropertyName, objXoneObject.get(strPropertyName));
                    }
                }
                nIndex++;
            }
            return objJSON;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONArray getJSONArray(@Nullable IXoneCollection objCollection) {
        if (objCollection == null) {
            return null;
        }
        try {
            JSONArray objJSONArray = new JSONArray();
            int nIndex = 0;
            while (nIndex < objCollection.getCount()) {
                // getCount() is read again on each pass, and getJSONObject catches its own errors,
                // so an element that fails to convert adds its null result instead of ending the
                // loop.
                objJSONArray.put(getJSONObject(objCollection.get(nIndex)));
                nIndex++;
            }
            return objJSONArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getObjecttoString(@Nullable IXoneObject objRow) {
        JSONObject jsonObject = getJSONObject(objRow);
        // A null input or a failed conversion yields an empty string rather than null.
        if (jsonObject == null)
            return "";
        return jsonObject.toString();
    }
    //endregion
}
