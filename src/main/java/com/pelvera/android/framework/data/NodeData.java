/*
 * Splits a call-like string into a name and parameters. Text before the first "(" becomes the
 * name, and text up to the last ")" is split on commas. Each trimmed piece in single quotes
 * becomes a string without the quotes, a numeric piece becomes a Double, and anything else stays
 * as a string.
 */
package com.pelvera.android.framework.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class NodeData {
    private final String sNodeName;
    private final Object[] parameters;

    @SuppressWarnings("unused")
    public NodeData(@NonNull String sNodeName){
        if(TextUtils.isEmpty(sNodeName))
            throw new IllegalArgumentException("NodeData(): Empty node attribute value");

        int nPos1 = sNodeName.indexOf('(');
        int nPos2 = sNodeName.lastIndexOf(')');

        // Without both parentheses, or with ")" before "(", the whole string is the name and
        // parameters are null.
        if(nPos1 == -1 || nPos2 == -1){
            this.sNodeName = sNodeName;
            parameters = null;
            return;
        }

        if(nPos1 > nPos2) {
            this.sNodeName = sNodeName;
            parameters = null;
            return;
        }

        // Example: "save('x', 3, y)" gives name "save" and parameters "x", 3.0 and "y".
        this.sNodeName = sNodeName.substring(0, nPos1);

        String strParams = sNodeName.substring(nPos1 + 1, nPos2);
        String[] params = strParams.split(",");

        if(params.length <= 0) {
            parameters = null;
            return;
        }

        ArrayList<Object> lstParams = new ArrayList<>();
        double dParam;

        for (String s : params) {
            if (s == null)
                throw new IllegalArgumentException("Null parameter passed to NodeData()");

            String sParam = s.trim();

            if (sParam.startsWith("'") && sParam.endsWith("'"))
                lstParams.add(sParam.substring(1, sParam.length() - 1));
            else {
                try {
                    dParam = Double.parseDouble(sParam);
                    lstParams.add(dParam);
                } catch (NumberFormatException ex) {
                    // Text that is not a number is kept as written; "f()" yields one empty-string
                    // parameter, since an empty piece fails to parse as a number.
                    lstParams.add(sParam);
                }
            }
        }

        parameters = lstParams.toArray();
    }

    public String getNodeName(){
        return this.sNodeName;
    }

    public Object[] getParameters(){
        return this.parameters;
    }
}
