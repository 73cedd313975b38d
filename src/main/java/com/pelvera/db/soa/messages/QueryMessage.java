/*
 * Query request body: it holds the strings given to the constructor, and toJsonObject writes them
 * under "did", "tk", "sid", "appname" and "q", plus a fixed "cpl" value.
 */
package com.pelvera.db.soa.messages;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.StringUtils;

public class QueryMessage {
    private String did;
    private String token;
    private String sid;
    private String appName;
    private String query;

    public QueryMessage(String appName, String sid, String token, String did, String query) {
        this.did = did;
        this.token = token;
        this.sid = sid;
        this.appName = appName;
        this.query = query;
    }

    public JSONObject toJsonObject(){
        JSONObject json = new JSONObject();
        try {
            json = json.put("did",xone.utils.StringUtils.SafeToString(did))
                    .put("tk",xone.utils.StringUtils.SafeToString(token))
                    .put("sid", xone.utils.StringUtils.SafeToString(sid))
                    .put("appname", xone.utils.StringUtils.SafeToString(appName))
                    .put("cpl","adfggdldfkdglkdgmdfgfklflkfkgnfgkfgfkdgnfkdngfdlkngfdknfdlkngdflkngfdlkngfdlkgnfdlk")
                    .put("q", xone.utils.StringUtils.SafeToString(query));
        } catch (JSONException e) {
            // put adds to the same object and returns it, so on failure the keys written so far
            // stay and that partial object is returned.
            e.printStackTrace();
        }
        return json;
    }
}
