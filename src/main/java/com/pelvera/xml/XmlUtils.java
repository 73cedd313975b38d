/*
 * Provides attribute reads that tolerate a null node, and fills a map from condition strings to
 * value names taken from a node's children.
 */
package com.pelvera.xml;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXmlNode;

import java.util.HashMap;

public class XmlUtils {
    @Nullable
    public static String GetNodeAttr(IXmlNode pNode, String strAttrName) {
        if (pNode == null)
            return null;

        return pNode.getAttrValue(strAttrName);
    }

    /**
     * Falls back to strDefValue when the node is null or the attribute is missing or empty.
     */
    public static String GetNodeAttr(IXmlNode pNode, String strAttrName, String strDefValue) {
        if (pNode == null)
            return strDefValue;

        String strRes = pNode.getAttrValue(strAttrName);
        if (TextUtils.isEmpty(strRes))
            return strDefValue;

        return strRes;
    }

    /**
     * Example: a child with conditions "a;b" and name "X" puts a→X and b→X, while a child without
     * conditions goes under "##DEFAULT##". Later children overwrite earlier keys, and
     * strDefaultValueName fills "##DEFAULT##" only if no child claimed it; a null node yields just
     * that entry.
     */
    public static void GetValuesByConditions(HashMap<String, String> conditions,
                                             IXmlNode node, String strDefaultValueName) {

        if (node == null) {
            conditions.put("##DEFAULT##", strDefaultValueName);
            return;
        }

        for (IXmlNode node_condition : node.getChildNodes()) {

            String strConditions[] = XmlUtils.GetNodeAttr(node_condition, "conditions", "##DEFAULT##").split(";");

            for (String strCondition : strConditions) {
                String strValueName = XmlUtils.GetNodeAttr(node_condition, "name");
                conditions.put(strCondition, strValueName);
            }

        }

        if (!conditions.containsKey("##DEFAULT##"))
            conditions.put("##DEFAULT##", strDefaultValueName);
    }
}
