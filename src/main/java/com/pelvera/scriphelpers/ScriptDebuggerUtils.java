package com.pelvera.scriphelpers;

import com.pelvera.interfaces.IXmlNode;

import xone.utils.StringUtils;

/**
 * Helpers for naming the scripts the runtime runs, so the debugger and the logs can tell them
 * apart.
 */
public class ScriptDebuggerUtils {

    /**
     * Builds the module name of the script held by xmlNode: the node path from the enclosing
     * "coll" node down to xmlNode, each node written with its name attribute when it has one. For
     * an action "save" in collection "Clients" the result is "coll(Clients)/action(save)". A node
     * outside any collection gives the path from the document root.
     */
    public static String GenerateFunctionName(IXmlNode xmlNode) {
        // Walking up from xmlNode, each name is inserted at the front, so the string reads
        // outermost node first. A null xmlNode gives an empty string.
        StringBuilder sbName = new StringBuilder();
        IXmlNode node = xmlNode;

        while (node != null) {
            String strNodeName = node.getName();
            String strName = node.getAttrValue("name");

            // A missing or empty name attribute leaves the bare node name, as in
            // "coll/action(save)".
            if (!StringUtils.IsEmptyString(strName))
                strNodeName = strNodeName + "(" + strName + ")";

            if (sbName.length() > 0)
                sbName.insert(0, "/");
            sbName.insert(0, strNodeName);

            // Checked after the insert, so the collection node itself is part of the path before
            // the walk stops.
            if ("coll".equals(node.getName()))
                break;

            node = node.getParentNode();
        }

        return sbName.toString();
    }
}
