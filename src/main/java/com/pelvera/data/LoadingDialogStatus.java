/*
 * Holds the loading-dialog settings read from one XML node's attributes. The constructor reads
 * them once into final fields, and the getters only return those stored values.
 */
package com.pelvera.data;

import com.pelvera.interfaces.IXmlNode;

import xone.utils.StringUtils;

public class LoadingDialogStatus {
    private final boolean bShowProgressDialog;
    private final boolean bShowWaitDialog;
    private final String sProgressTheme;
    private final String sWaitDialogText;

    public LoadingDialogStatus(IXmlNode objNode) {
        // The two flags are parsed with different defaults handed to the parser: false for the
        // progress dialog and true for the wait dialog.
        bShowProgressDialog = StringUtils.ParseBoolValue(objNode.getAttrValue("show-progress-dialog"), false);
        bShowWaitDialog = StringUtils.ParseBoolValue(objNode.getAttrValue("show-wait-dialog"), true);
        sProgressTheme = objNode.getAttrValue("theme");
        sWaitDialogText = objNode.getAttrValue("wait-dialog-text");
    }

    public boolean isShowProgressDialog() {
        return bShowProgressDialog;
    }

    public boolean isShowWaitDialog() {
        return bShowWaitDialog;
    }

    public String getProgressTheme() {
        return sProgressTheme;
    }

    public String getWaitDialogText() {
        return sWaitDialogText;
    }
}
