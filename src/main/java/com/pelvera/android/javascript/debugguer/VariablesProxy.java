/*
 * Writes a flat byte listing of an object's properties, and one further level of their properties,
 * into a stream, reading ids and values through the debugger.
 */
package com.pelvera.android.javascript.debugguer;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Comparator;

import xone.utils.StringUtils;

public class VariablesProxy {

    /**
     * Each entry is the id, a zero byte, the value (or "undefined" when it is null) and another
     * zero byte. Nested entries are prefixed with one '-' per depth level and a '>', so a child
     * entry reads "->name\0value\0". Recursion stops once the depth exceeds 1, so only depths 0
     * and 1 are written.
     */
    public static void getLocalVariables(ByteArrayOutputStream bsData, Dim debugger, final Object o, final int iDepth) {

        Object[] ids = debugger.getObjectIds(o);

        if (ids == null || ids.length == 0 || iDepth > 1) {
            return;
        }

        // Sort IDs
        Arrays.sort(ids, new Comparator<Object>() {
            @Override
            public int compare(Object l, Object r) {
                if (l instanceof String) {
                    if (r instanceof Integer) {
                        return -1;
                    }
                    return ((String) l).compareToIgnoreCase((String) r);
                }
                if (r instanceof String) {
                    return 1;
                }
                return ((Integer) l).intValue() - ((Integer) r).intValue();
            }
        });

        // A write or conversion error is printed and ends the listing at that point, keeping the
        // bytes already written.
        try {
            for (int i = 0; i != ids.length; i++) {

                Object object = getValue(debugger, o, ids[i]);

                // The "__" prefix filter applies only at depth 0; nested ids are written whatever
                // their names.
                if(!StringUtils.SafeToString(ids[i]).startsWith("__") || iDepth != 0) {
                    if (iDepth > 0) {
                        StringUtils.CopyAsBytes(StringUtils.Repeat('-', iDepth) + ">", bsData, null);
                    }
                    StringUtils.CopyAsBytes(ids[i], bsData, null);
                    bsData.write(0);
                    if (object == null) {
                        StringUtils.CopyAsBytes("undefined", bsData, null);
                    } else {
                        StringUtils.CopyAsBytes(object, bsData, null);
                    }
                    bsData.write(0);
                    getLocalVariables(bsData, debugger, object, iDepth + 1);
                }
            }
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    private static class VariableObject {

        private final Object object;
        private final Object id;
        private VariableObject[] children;

        public VariableObject(Object object, Object id) {

            this.object = object;
            this.id = id;
        }

        @NonNull
        @Override
        public String toString() {
            // An integer id 3 is shown as "[3]".
            return this.id instanceof String ? (String)this.id : "[" + this.id + ']';
        }
    }

    private static Object getValue(Dim debugger, VariableObject node) {

        Object retValue;
        try {
            retValue = debugger.getObjectProperty(node.object, node.id);
        } catch (Exception ex) {
            retValue = "undefined";
        }

        return retValue;
    }

    /**
     * A failed read returns the string "undefined", which is then written as ordinary value text.
     */
    private static Object getValue(Dim debugger, Object object, Object id) {

        Object retValue;
        try {
            retValue = debugger.getObjectProperty(object, id);
        } catch (Exception ex) {
            retValue = "undefined";
        }

        return retValue;
    }
}
