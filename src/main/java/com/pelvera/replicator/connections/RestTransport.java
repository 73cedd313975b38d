/*
 * Sends replication commands over HTTP POST and blocks until the matching reply arrives.
 * transferData tries each replica URL in turn: start(Uri, int) stores the target and clears
 * pending callbacks, sendRplCommand registers a MessageConnectCallback under the message's
 * transaction id, safeSend adds broker routing fields and posts the JSON, and the asynchronous
 * completion handler hands the reply whose "transacid" matches to that callback. The sending
 * thread polls the callback's list every 100 ms until a reply arrives or the retry limit is hit,
 * then decodes the Base64 "data" into an RplCommand. One shared instance is kept, and each
 * getDefaultInstance call replaces its crypto provider and broker parameters.
 */
package com.pelvera.replicator.connections;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.interfaces.ICryptProvider;
import com.pelvera.replicator.interfaces.ITransport;
import com.pelvera.replicator.messages.BaseMessage;
import com.pelvera.replicator.messages.SendRplMessage;
import com.pelvera.replicator.protocol.RplCommand;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.JsonUtils;

public class RestTransport implements ITransport {
    // messages JSON fields
    public static final String PROTOCOL_TAG = "protocol";
    public static final String URL_TAG = "url";
    public static final String MAPPED_TAG = "mapped";
    public static final String TKEY_TAG = "tkey";
    /**
     * The result flag is read back by sendRplCommand and addErrorToCmd: ok() sets it true, while
     * createError() and cleanAllCallbacks() set it false.
     */
    public static final String RESULT_TAG = "result";

    private RemoteBrokerParams remoteBrokerParams;
    private ICryptProvider cryptoProvider;

    /**
     * Pending requests keyed by transaction id; filled on the sending thread and drained by the
     * HTTP completion callback, so a concurrent map is used.
     */
    private final ConcurrentHashMap<String, MessageConnectCallback> mapCallbacks = new ConcurrentHashMap<>();

    private final AsyncHttpClient asyncHttpClient;
    /**
     * One process-wide instance; the constructor keeps only the application context, so this
     * static reference does not retain a shorter-lived context.
     */
    @SuppressLint("StaticFieldLeak")
    private static RestTransport defaultInstance;
    private final Context context;

    private RestTransport(Context context, ICryptProvider cryptProvider, RemoteBrokerParams remoteBrokerParams) {
        this.context = context.getApplicationContext();
        asyncHttpClient = AsyncHttpClient.getDefaultInstance();
        cryptoProvider = cryptProvider;
        this.remoteBrokerParams = remoteBrokerParams;
    }

    @NonNull
    public static RestTransport getDefaultInstance(Context context, ICryptProvider cryptProvider, RemoteBrokerParams remoteBrokerParams) {
        // The first call fixes the context; later calls only swap in a different crypto provider
        // or broker params when the reference differs, and that change affects every holder of the
        // shared instance.
        if (defaultInstance == null) {
            defaultInstance = new RestTransport(context, cryptProvider, remoteBrokerParams);
        } else {
            if (defaultInstance.cryptoProvider != cryptProvider)
                defaultInstance.cryptoProvider = cryptProvider;
            if (defaultInstance.remoteBrokerParams != remoteBrokerParams)
                defaultInstance.remoteBrokerParams = remoteBrokerParams;
        }
        return defaultInstance;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    @Nullable
    public RplCommand transferData(String[] replicaURL, byte[] data, int nTimeout) {
        try {
            RplLogger.LogDebug(" *** RPL: Initiating data transfer.");

            // Each URL is tried in order and the first one that does not throw wins; a timeout or
            // server error comes back as an RplCommand with an error result rather than an
            // exception, so it ends the loop without trying the next URL.
            if (replicaURL != null && replicaURL.length > 0) {
                for (String url : replicaURL) {
                    if (TextUtils.isEmpty(url)) {
                        RplLogger.LogError(" *** RPL: Error in transferData(), empty URL received. Retrying with next URL, if there is any.");
                        continue;
                    } else
                        RplLogger.LogDebug(" *** RPL: Transferring data to host " + url);

                    try {
                        // Must run before sending: it sets the uri and timeout fields that send()
                        // reads and clears callbacks left from a previous attempt.
                        start(Uri.parse(url), nTimeout);
                        return sendRplCommand(data, nTimeout);
                    } catch (Exception e) {
                        RplLogger.LogError(" *** RPL: Error in transferData(), an exception was thrown. Retrying with next URL, if there is any.");
                        e.printStackTrace();
                    }
                }

                RplLogger.LogError(" *** RPL: Error in transferData(), cannot send data through any of the configured hosts. Returning null.");
            } else
                RplLogger.LogError(" *** RPL: Error in transferData(), no replica URLs were configured. Returning null.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stop();
        }

        return null;
    }

    private void cleanAllCallbacks(Exception e) {
        // With no pending requests there is nothing to fail.
        if (mapCallbacks.size() == 0)
            return;

        JSONObject jsonError = new JSONObject();
        JsonUtils.SafePutBoolean(jsonError, RESULT_TAG, false);
        JsonUtils.SafePutString(jsonError, "error", e.getMessage());

        // Removing while iterating is allowed for ConcurrentHashMap keys; each pending waiter
        // receives the same error object {result:false, error:message}.
        for (String key : mapCallbacks.keySet()) {
            try {
                MessageConnectCallback messageConnectCallback = mapCallbacks.remove(key);
                if (messageConnectCallback != null)
                    messageConnectCallback.onMessage(jsonError);
            } catch (Exception err) {
                err.printStackTrace();
             }
        }
    }

    private JSONObject safeSend(BaseMessage message) {
        if (message == null)
            return createError("Data to send is null.");
        return safeSend(message.toJsonObject());
    }

    private JSONObject safeSend(JSONObject object) {
        if (object == null)
           return createError("Data to send is null.");

        try {
            // Without broker params the message is sent with no routing fields; with them, mapped
            // is true only when a remote mapped value exists, and url is that value, falling back
            // to the broker URL.
            if (remoteBrokerParams != null) {
                String mapped = remoteBrokerParams.getRemoteMapped();
                object.put(MAPPED_TAG, !TextUtils.isEmpty(mapped));
                if (!TextUtils.isEmpty(mapped)) {
                    object.put(URL_TAG, mapped);
                } else {
                    object.put(URL_TAG, remoteBrokerParams.getUrl());
                }
                object.put(PROTOCOL_TAG, remoteBrokerParams.getProtocol());
                object.put(TKEY_TAG, remoteBrokerParams.getRemoteKey());
            }
            send(object);
            // ok() only means the request was handed to the HTTP client; send() catches its own
            // failures, and the actual reply reaches the waiter through mapCallbacks.
            return ok();
        } catch (Exception e) {
            e.printStackTrace();
            return createError(e.getMessage());
        }
    }

    private void send(JSONObject object) {
        try {
            // uri and nTimeout come from start(Uri, int); nTimeout is multiplied by 1000 because
            // setTimeout takes milliseconds.
            AsyncHttpPost post = new AsyncHttpPost(uri);
            post.setTimeout(nTimeout * 1000);

            JSONObjectBody body = new JSONObjectBody(object); // served JSONObjectBody sends "application/json"
            post.setBody(body);
            asyncHttpClient.executeJSONObject(post, new AsyncHttpClient.JSONObjectCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject object) {
                    if (e != null) {
                        // Any transport error, including a 401 response, fails every pending
                        // request, not just the one this post belongs to.
                        if (response!=null && response.code() == 401) {
                            Utils.DebugLog("XOneReplicator", "Unauthorized Access. Live Version Access Control.e");
                        } else {
                            e.printStackTrace();
                        }
                        cleanAllCallbacks(e);
                        return;
                    }
                    try {
                        // Replies are routed by their "transacid"; a reply without one, or whose
                        // id is no longer pending, is dropped and its waiter runs until the retry
                        // limit.
                        String transac_id = JsonUtils.SafeGetString(object,"transacid", "");
                        if (!TextUtils.isEmpty(transac_id)) {
                            MessageConnectCallback messageConnectCallback = mapCallbacks.remove(transac_id);
                            if (messageConnectCallback != null)
                                messageConnectCallback.onMessage(object);
                        }
                    } catch (Exception err) {
                        cleanAllCallbacks(err);
                        err.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int nTimeout;
    private Uri uri;
    public void start(Uri uri, int nTimeout) {
        // Clearing here discards waiters from an earlier URL without notifying them.
        mapCallbacks.clear();
        this.uri = uri;
        this.nTimeout = nTimeout;
    }

    private JSONObject sendRplCommand(SendRplMessage message, int nTimeout) throws InterruptedException, JSONException {
        ArrayList<JSONObject> lstResp = new ArrayList<>(1);
        lstResp.add(0, null); // placeholder until the response arrives
        // Registered before sending so a reply that completes quickly already finds its waiter.
        mapCallbacks.put (message.getTransacid(), new MessageConnectCallback (lstResp));
        JSONObject jsonReturn = safeSend(message);
        // A dispatch failure from safeSend is returned at once, without polling.
        if (jsonReturn.has(RESULT_TAG) && !jsonReturn.getBoolean(RESULT_TAG))
            return jsonReturn;

        // Ten polls per timeout unit at 100 ms each, so 10 gives 100 polls, about 10 s, which
        // matches the HTTP timeout in ms.
        int nMaxRetry = nTimeout * 10;
        int nCurrentRetry = 0;

        // Poll for the response every 100 ms until the retry limit is reached
        while (true) {
            // Worked example: nTimeout 5 gives nMaxRetry 50, so slot 0 is checked 50 times with a
            // 100 ms sleep after each miss before the timeout error; a zero or negative nTimeout
            // returns that error on the first pass.
            if (nCurrentRetry++ >= nMaxRetry)
                return  createError("WS:Processor. Error waiting result. Max retry await.");
            // MessageConnectCallback inserts at index 0, pushing the null placeholder to index 1,
            // so a non-null slot 0 means a reply or error has arrived.
            if (lstResp.get(0) != null)
                return lstResp.get(0);
            Thread.sleep(100);
        }
    }

    /**
     * Builds the {result:false, error:...} shape that sendRplCommand and addErrorToCmd treat as a
     * failure.
     */
    public static JSONObject createError(String error) {
        JSONObject jsonReturn = new JSONObject();
        try {
            jsonReturn .put(RESULT_TAG, false);
            jsonReturn.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonReturn;
    }

    private JSONObject ok() {
        JSONObject object = new JSONObject();
        try {
            object.put(RESULT_TAG, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Classifies a reply that carried no usable data: null or result false gives RPLR_NET_ERROR,
     * while anything else, such as {"result":true} with no "data", gives RPLR_DATA_ERROR with the
     * whole JSON text.
     */
    private void addErrorToCmd(RplCommand cmd, JSONObject res) throws JSONException {
        if (res == null) {
            cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand. Null result.");
            return;
        }
        if (res.has(RESULT_TAG) && !res.getBoolean(RESULT_TAG))
            if (res.has("error"))
                cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand. " + res.getString("error"));
            else
                cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand. No Message");
        else
            cmd.setResult(RplCommand.RPLR_DATA_ERROR, "WS:RplCommand. " + res.toString());
    }

    @NonNull
    private RplCommand sendRplCommand(byte[] _byRplCmd, int nTimeout) throws Exception {
        RplCommand cmd = new RplCommand();
        // The message's transaction id keys the waiter registered by the other sendRplCommand
        // overload.
        SendRplMessage rplMsg = new SendRplMessage(context, "rplcommand", _byRplCmd);
        JSONObject jsonRet = sendRplCommand(rplMsg, nTimeout);
        if (jsonRet == null)
            cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand: " + "Result null.");
        else {
            try {
                // Only a reply with result true and a "data" string is decoded, Base64 to bytes
                // and then read into cmd with the crypto provider; other replies are classified by
                // addErrorToCmd.
                if (jsonRet.has(RESULT_TAG) && jsonRet.getBoolean(RESULT_TAG) && jsonRet.has("data"))
                    cmd.readReturnCmd(Base64.decode(jsonRet.getString("data")), true, cryptoProvider);
                else
                    addErrorToCmd(cmd, jsonRet);
            } catch (Exception e) {
                e.printStackTrace();
                // Parsing failures become RPLR_DATA_ERROR results instead of exceptions, so
                // transferData does not move on to another URL for them; a null exception message
                // is reported as "Null pointer."
                if (e.getMessage() != null)
                    cmd.setResult(RplCommand.RPLR_DATA_ERROR, "WS:RplCommand: " + e.getMessage());
                else
                    cmd.setResult(RplCommand.RPLR_DATA_ERROR, "WS:RplCommand: " + "Null pointer.");
            }
        }
        return cmd;
    }

}
