/*
 * Login request body holding device id, user, password, session id and application name, plus a
 * random 16-byte value made per instance. toJsonObject sends that value Base64-encoded under "ck",
 * and getCK returns the raw bytes so the caller keeps the same value that was sent.
 */
package com.pelvera.db.json.messages;

import com.pelvera.android.securelib.CryptoHelper;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.StringUtils;

public class LoginMessage {
    private String		did,
                        user,
                        pwd,
                        sid,
                        appName;
    private byte[]		ck;


    public LoginMessage(String sApplicationName, String sessionId, String did, String user, String pwd) {
        this.did = did;
        this.user = user;
        this.pwd = pwd;
        this.sid = sessionId;
        this.appName = sApplicationName;

        // Made once per message, so repeated serialisation sends the same "ck".
        ck = CryptoHelper.generateRandomByteArray(16);
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json;
        json = new JSONObject();
        json.put("did", StringUtils.SafeToString(did));
        json.put("user", StringUtils.SafeToString(user));
        json.put("pwd", StringUtils.SafeToString(pwd));
        json.put("sid", StringUtils.SafeToString(sid));
        json.put("ck", Base64.encodeBytes(ck));
        json.put("appname", StringUtils.SafeToString(appName));
        return json;
    }

    /**
     * Returns the array itself, so changes to it appear in later toJsonObject output.
     */
    public byte[] getCK() {
        return ck;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
