/*
 * Wraps a named block as a BaseMessage with an empty command, optionally tied to a session. When a
 * four- or five-argument constructor gets a non-empty remote URL the message is "mapped" and also
 * carries that URL, the json protocol, a fixed login, a generated password and a fresh random key
 * on each serialisation. Otherwise only sid, block and useContent are added to the base keys.
 */
package com.pelvera.db.json.messages;

import android.text.TextUtils;

import com.pelvera.android.securelib.CryptoHelper;

import org.json.JSONObject;

public class WrapperMessage extends BaseMessage {
    private String url,
                   sessionId,
                   block,
                   login,
                   pass,
                   tkey,
                   useContent;
    private boolean mapped;

    public WrapperMessage(String sBlockName) {
        block = sBlockName;
        sessionId = null;
    }

    public WrapperMessage(String sSessionId, String sBlockName) {
        block = sBlockName;
        sessionId = sSessionId;
    }

    public WrapperMessage(String sSessionId, String sRemoteUrl, String sLocalUrl, String sBlockName) {
        this(sSessionId, sRemoteUrl, sLocalUrl, sBlockName, null);
    }

    public WrapperMessage(String sSessionId, String sRemoteUrl, String sLocalUrl, String sBlockName, String sUseContent) {
        block = sBlockName;
        sessionId = sSessionId;
        // An empty remote URL selects the local URL, but url is only written when mapped, so the
        // local URL never reaches the JSON.
        mapped = !TextUtils.isEmpty(sRemoteUrl);
        if (mapped)
            url = sRemoteUrl;
        else
            url = sLocalUrl;

        login = "usersecurity";
        // Generated once per instance, so every toJsonString call sends the same password.
        pass = CryptoHelper.generateRandomPassword(32);
        useContent = sUseContent;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject jo = super.toJsonObject();
        // Left out for the one-argument constructor, which sets no session.
        if (sessionId != null)
            put(jo, "sid", sessionId);
        if (mapped) {
            put(jo, "mapped", mapped);
            put(jo, "url", url);
            put(jo, "protocol", "json");
            // A new key is generated on each call, so two serialisations of one message differ
            // here.
            put(jo, "tkey", CryptoHelper.generateRandomPassword(32));
            put(jo, "login", login);
            put(jo, "pass", pass);
        }
        put(jo, "block", block);

        // Only the five-argument constructor sets useContent; null or empty leaves the key out.
        if (!TextUtils.isEmpty(useContent))
            put(jo, "useContent", useContent);

        return jo;
    }

    @Override
    public String toJsonString() {
        return toJsonObject().toString();
    }
}
