/*
 * Holds a response body and its header map, and hands the headers to Rhino scripts as a JavaScript
 * object that is built anew on each getResponseHeaders call.
 */
package com.pelvera.android.script.data;

import android.text.TextUtils;

import com.pelvera.android.javascript.RhinoUtils;

import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

public class HttpResponse {
    private final String sResponse;
    private final Map<String, List<String>> responseHeaders;

    public HttpResponse(String sResponse, Map<String, List<String>> responseHeaders) {
        this.sResponse = sResponse;
        this.responseHeaders = responseHeaders;
    }

    public String getResponse() {
        return sResponse;
    }

    public NativeObject getResponseHeaders() { return toNativeObject(responseHeaders); }

    /**
     * Entries with a null or empty name are dropped. A null or empty list, or a single empty
     * value, becomes an empty string; a single value becomes a string; several values become an
     * array. For example, Set-Cookie with two values yields a two-element array.
     */
    private static NativeObject toNativeObject(Map<String, List<String>> aData) {
        NativeObject oResponse = new NativeObject();

        for (Map.Entry<String, List<String>> entry : aData.entrySet()) {
            String sKey = entry.getKey();
            List<String> aValues = entry.getValue();

            if (TextUtils.isEmpty(sKey)) {
                continue;
            }

            if (aValues == null || aValues.size() <= 0) {
                RhinoUtils.SafePutString(oResponse, sKey, "");
                continue;
            }

            if (aValues.size() == 1) {
                String sElementValue = aValues.get(0);
                if (TextUtils.isEmpty(sElementValue)) {
                    RhinoUtils.SafePutString(oResponse, sKey, "");
                } else {
                    RhinoUtils.SafePutString(oResponse, sKey, sElementValue);
                }
            } else {
                int nSize = aValues.size();
                NativeArray oArray = new NativeArray(nSize);
                for (int i = 0; i < nSize; ++i) {
                    ScriptableObject.putProperty(oArray, i, aValues.get(i));
                }
                RhinoUtils.SafePutObject(oResponse, sKey, oArray);
            }
        }

        return oResponse;
    }
}
