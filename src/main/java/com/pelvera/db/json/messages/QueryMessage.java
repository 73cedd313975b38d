/*
 * Query request body pairing a query string with token, session id, device id and application
 * name. It does not extend BaseMessage, so it carries no command or transaction id.
 */
package com.pelvera.db.json.messages;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.StringUtils;

public class QueryMessage {
    private String did,
            token,
            sid,
            appName,
            query;


    public QueryMessage(String sApplicationName, String sessionId, String token, String did, String query) {
        this.did = did;
        this.token = token;
        this.sid = sessionId;
        this.appName = sApplicationName;
        this.query = query;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // The keys are fixed: "tk" holds the token and "q" the query, and the constant "cpl"
            // value is sent with every request.
            json = json.put("did", StringUtils.SafeToString(did))
                    .put("tk", StringUtils.SafeToString(token))
                    .put("sid", StringUtils.SafeToString(sid))
                    .put("appname", StringUtils.SafeToString(appName))
                    .put("cpl", "adfggdldfkdglkdgmdfgfklflkfkgnfgkfgfkdgnfkdngfdlkngfdknfdlkngdflkngfdlkngfdlkgnfdlk")
                    .put("q", StringUtils.SafeToString(query));
        } catch (JSONException e) {
            // Errors are only printed, and whatever was already added is returned.
            e.printStackTrace();
        }

        return json;
    }
}
