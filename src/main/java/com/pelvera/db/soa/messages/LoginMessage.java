/*
 * Login request body: the constructor stores the given strings and draws 16 random bytes as "ck",
 * and toJsonObject writes all six values, with ck Base64-encoded and the rest passed through
 * SafeToString.
 */
package com.pelvera.db.soa.messages;

import com.pelvera.android.securelib.CryptoHelper;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.StringUtils;

public class LoginMessage {
    private byte[] ck;
    private String did;
    private String user;
    private String pwd;
    private String sid;
    private String appName;

    public LoginMessage(String appName, String sid, String did, String user, String pwd) {
        this.did = did;
        this.user = user;
        this.pwd = pwd;
        this.sid = sid;
        this.appName = appName;
        // ck is drawn once per instance, so every serialization sends the same value and getCK
        // returns that same array.
        ck = CryptoHelper.generateRandomByteArray(16);
    }

    public JSONObject toJsonObject() throws JSONException{
        JSONObject json = new JSONObject();
        json.put("did",xone.utils.StringUtils.SafeToString(did));
        json.put("user",xone.utils.StringUtils.SafeToString(user));
        json.put("pwd", xone.utils.StringUtils.SafeToString(pwd));
        json.put("sid", xone.utils.StringUtils.SafeToString(sid));
        json.put("ck", Base64.encodeBytes(ck));
        json.put("appname", xone.utils.StringUtils.SafeToString(appName));

        return json;
    }

    public byte[] getCK(){
        return  ck;
    }

    public String toJsonString() throws JSONException{
        return toJsonObject().toString();
    }
}
