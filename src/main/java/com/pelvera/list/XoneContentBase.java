/*
 * Static helpers that find a named child node in the properties of a contents collection reached
 * from an object by name. Failures inside the lookups are printed and turned into null, so callers
 * only have to handle a null result.
 */
package com.pelvera.list;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public class XoneContentBase {

    @Nullable
    public static IXmlNode getLongPressItemNode(IXoneObject xoneItemProperties, String sDB) {
        try {
            IXoneCollection contents = xoneItemProperties.Contents(sDB);
            if (contents == null)
                return null;

            IXmlNode xoneProperties = contents.getProperties();
            return xoneProperties.SelectSingleNode("longpressitem");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static IXmlNode getSelectedItemNode(IXoneObject xoneItemProperties, String sDB) {
        try {
            IXoneCollection contents = xoneItemProperties.Contents(sDB);
            if (contents == null)
                return null;

            IXmlNode xoneProperties = contents.getProperties();
            return xoneProperties.SelectSingleNode("selecteditem");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static IXmlNode getItemNode(@NonNull IXoneObject xoneItemProperties, @NonNull String sDB, @NonNull String sNodeName) {
        if (xoneItemProperties == null)
            return null;

        if (TextUtils.isEmpty(sDB))
            return null;

        if (TextUtils.isEmpty(sNodeName))
            return null;

        IXoneCollection contents = SafeContents(xoneItemProperties, sDB);
        if (contents == null)
            return null;

        IXmlNode xoneProperties = contents.getProperties();
        if (xoneProperties == null)
            return null;

        // Strip a trailing "(...)" section from the node name
        int nOpSectionPos = sNodeName.lastIndexOf('(');
        if (nOpSectionPos != -1) {
            int nClSepmentPos = sNodeName.lastIndexOf(')');
            if (nClSepmentPos != -1 && nClSepmentPos > nOpSectionPos) {
                sNodeName = sNodeName.substring(0, nOpSectionPos);
            }
        }

        return xoneProperties.SelectSingleNode(sNodeName);
    }

    @Nullable
    private static IXoneCollection SafeContents(@NonNull IXoneObject xoneItemProperties, @NonNull String sDB) {
        if (xoneItemProperties == null)
            return null;

        if (TextUtils.isEmpty(sDB))
            return null;

        try {
            return xoneItemProperties.Contents(sDB);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    public static IXmlNode getSelectedItemNode(IXoneCollection contents) {
        if (contents == null)
            return null;

        try {
            IXmlNode xoneProperties = contents.getProperties();
            return xoneProperties.SelectSingleNode("selecteditem");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
