/*
 * Adds session, block and action fields to the base message's JSON. With a non-empty publish URL
 * the message is mapped: the publish URL replaces the plain one, and toJsonObject also writes url,
 * protocol "soap", a token key, login and password; otherwise none of these are sent.
 */
package com.pelvera.db.soa.messages;

import android.text.TextUtils;

import com.pelvera.android.securelib.CryptoHelper;

import org.json.JSONObject;

public class WrapperMessage extends BaseMessage{
    private String sessionId;
    private String url;
    private String tkey;
    private String login;
    private String pass;
    private String block;
    private String action;
    private boolean mapped;
    private String useContent;

    public WrapperMessage(String block){
        this.block = block;
        this.sessionId = null;
    }

    public WrapperMessage(String sessionId, String block){
        this.block = block;
        this.sessionId = sessionId;
    }

    public WrapperMessage(String sessionId, String publishUrl, String url, String block, String action) {
        this(sessionId, publishUrl, url, block, action, null);
    }

    public WrapperMessage(String sessionId, String publishUrl, String url, String block, String action, String useContent) {
        this.block = block;
        this.action = action;
        this.sessionId = sessionId;
        // Only the six-argument constructor sets mapped; the shorter ones leave it false and
        // action null, so "soaaction" is then skipped by put, and a null sessionId leaves out
        // "sid".
        this.mapped = !TextUtils.isEmpty(publishUrl);
        if(this.mapped){
            this.url = publishUrl;
        }else{
            this.url = url;
        }
        this.login = "usersecurity";
        // The password is generated once per instance, so it stays the same across serializations.
        this.pass = CryptoHelper.generateRandomPassword(32);
        this.useContent = useContent;
    }

    @Override
    public JSONObject toJsonObject() {

        JSONObject json = super.toJsonObject();

        if(sessionId !=  null){
            BaseMessage.put(json, "sid", sessionId);
        }

        if(mapped){
            BaseMessage.put(json, "mapped", mapped);
            BaseMessage.put(json, "url", this.url);
            BaseMessage.put(json, "protocol", "soap");
            // Unlike pass, tkey is generated anew on each toJsonObject call, so two calls send
            // different values.
            BaseMessage.put(json, "tkey", CryptoHelper.generateRandomPassword(32));
            BaseMessage.put(json, "login", this.login);
            BaseMessage.put(json, "pass", this.pass);
        }

        BaseMessage.put(json, "block", this.block);
        BaseMessage.put(json, "soaaction", this.action);

        if (!TextUtils.isEmpty(useContent))
            BaseMessage.put(json, "useContent", useContent);

        return json;
    }

    @Override
    public String toJsonString() {
        return toJsonObject().toString();
    }
}
