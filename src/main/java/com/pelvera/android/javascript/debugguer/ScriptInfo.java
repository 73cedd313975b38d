/*
 * Splits a script name into collection, node and field parts when constructed, and returns single
 * trimmed lines of the script text on request.
 */
package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ScriptInfo {

    public static final String ONCHANGE = "onchange";
    private static final String FIELD_MARKER = "field[@";
    private final CharSequence sScriptName;
    private final CharSequence sScriptText;
    private CharSequence sCollectionName;
    private CharSequence sNodeName;
    private CharSequence sFieldName;

    public ScriptInfo(@NonNull CharSequence sScriptName, @NonNull CharSequence sScriptText) {
        this.sScriptName = sScriptName;
        this.sScriptText = sScriptText;
        parse();
    }

    private void parse() {

        // A name without '@' has no collection or field, and the whole name becomes the node name.
        int iIndexOfAt = sScriptName.toString().indexOf('@');

        if (iIndexOfAt < 0) {
            sCollectionName = "";
            sNodeName = sScriptName;
            sFieldName = "";
            return;
        }

        int iIndexOfDelim = sScriptName.toString().indexOf("|");

        // The collection is the text between '@' and the first '|', and the selector starts three
        // characters after '|'. For example, "@coll|abnode/x" gives collection "coll" and selector
        // "node/x", so the node is "node". A name with '@' but no '|' makes substring throw.
        sCollectionName = sScriptName.toString().substring(iIndexOfAt + 1, iIndexOfDelim);
        String sSelector = sScriptName.toString().substring(iIndexOfDelim + 3);

        if (sScriptName.toString().contains(ONCHANGE)) {
            // For names containing "onchange", the node ends at "//" and the field is the text
            // after "field[@" up to the next '/'. For example, selector
            // "node//field[@name/onchange" gives node "node" and field "name".
            sNodeName = sSelector.substring(0, sSelector.indexOf("//"));
            String sField = sScriptName.toString().substring(sScriptName.toString().indexOf(FIELD_MARKER) + FIELD_MARKER.length());
            sFieldName = sField.substring(0, sField.indexOf('/'));
        } else {
            sNodeName = sSelector.substring(0, sSelector.indexOf("/"));
        }
    }

    public CharSequence getCollectionName() {
        return sCollectionName;
    }

    public CharSequence getNodeName() {

        return sNodeName;
    }

    public CharSequence getFieldName() {
        return sFieldName;
    }

    /**
     * Line numbers start at 1, since reading stops after iLineNumber lines. A value of 0, a number
     * past the end or an empty line returns null; any other line comes back trimmed.
     */
    public String getLine(int iLineNumber) throws IOException {

        BufferedReader br = null;
        StringReader sr = null;
        String sLine = null;
        try {
            sr = new StringReader(sScriptText.toString());
            br = new BufferedReader(sr);

            for (int i = 0; i < iLineNumber; i++) {
                sLine = br.readLine();
            }
        } finally {
            Utils.closeSafely(br, sr);
        }
        if(TextUtils.isEmpty(sLine))
            return null;
        return sLine.trim();
    }
}
