/*
 * Sends replication commands and named file-download requests as JSON text over a WebSocket, then
 * blocks the calling thread until a reply carrying the same transaction id arrives or a step limit
 * runs out. transferData and downloadFile try each URL in turn. Their per-URL helpers open a
 * client through start(URI, int) when none is open, register a MessageConnectCallback under the
 * message's transacid in mapCallbacks, poll until the socket opens, send the JSON with broker
 * fields added, and poll the callback's one-slot list. The client field, the two connection flags
 * and the callback map are shared by all of these calls and by the client's event handlers.
 * transferData closes the socket through stop on every path, while downloadFile leaves it open for
 * the next call.
 */
package com.pelvera.replicator.connections;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.interfaces.ICryptProvider;
import com.pelvera.replicator.interfaces.ITransport;
import com.pelvera.replicator.messages.BaseMessage;
import com.pelvera.replicator.messages.DownloadRplFileMessage;
import com.pelvera.replicator.messages.SendRplMessage;
import com.pelvera.replicator.protocol.RplCommand;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.JsonUtils;

public class WebSocketTransportV2 implements ITransport {
    /**
     * Keys that safeSend and safeSendDownloadFile write into each outgoing message when broker
     * params are set; RESULT_TAG is also the key read back from local and server replies to tell
     * success from failure.
     */
    public static final String PROTOCOL_TAG = "protocol";
    public static final String TKEY_TAG = "tkey";
    public static final String URL_TAG = "url";
    public static final String MAPPED_TAG = "mapped";
    public static final String RESULT_TAG = "result";

    /**
     * Pending requests keyed by transacid. An entry leaves the map when onMessage routes a reply
     * to it, when CleanAllCallbacks fails it on close or restart, or when start clears the map.
     * The map is concurrent because the client's handlers run on the WebSocket library's own
     * thread while callers poll from theirs.
     */
    private final ConcurrentHashMap<String, MessageConnectCallback> mapCallbacks = new ConcurrentHashMap<>();
    @SuppressLint("StaticFieldLeak")
    private static WebSocketTransportV2 instance;
    private ICryptProvider cryptProvider;
    private WebSocketClient ws;
    private Context context;
    /**
     * Set by start, onOpen, onError and stop; start reads them to decide whether to tear down an
     * existing connection first, while the wait loops check the client's own state instead.
     */
    private boolean bIsConnected;
    private boolean bIsConnecting;
    @Nullable
    private RemoteBrokerParams remoteBrokerParams;

    public WebSocketTransportV2(@NonNull Context context, ICryptProvider cryptProvider,
                                @Nullable RemoteBrokerParams remoteBrokerParams) {
        // The application context is kept so the shared instance outlives any Activity or Service
        // passed in.
        this.context = context.getApplicationContext();
        this.cryptProvider = cryptProvider;
        this.remoteBrokerParams = remoteBrokerParams;
        this.bIsConnected = false;
        this.bIsConnecting = false;
    }

    /**
     * The first call builds the instance. Later calls ignore context but replace cryptProvider and
     * remoteBrokerParams whenever the references differ, so the most recent caller's settings are
     * used by all later sends.
     */
    @NonNull
    public static WebSocketTransportV2 getDefaultInstance(@NonNull Context context, ICryptProvider cryptProvider,
                                                          @Nullable RemoteBrokerParams remoteBrokerParams) {
        if (instance == null) {
            instance = new WebSocketTransportV2(context, cryptProvider, remoteBrokerParams);
        } else {
            if (instance.cryptProvider != cryptProvider) instance.cryptProvider = cryptProvider;
            if (instance.remoteBrokerParams != remoteBrokerParams) instance.remoteBrokerParams = remoteBrokerParams;
        }
        return instance;
    }

    /**
     * True when there is no client or the client is not open, which includes a client that is
     * still connecting.
     */
    private boolean isWebSocketClosed() {
        return ws == null || !ws.isOpen();
    }

    // region Transfer data (rplcommand)
    @Override
    public RplCommand transferData(String[] urlArray, byte[] buf, int nTimeout) {
        // Returns the first non-null command. sendRplCommand(byte[], int) reports network and
        // timeout failures as a RplCommand with an error result, which is non-null and ends the
        // loop. Only an exception inside SendDatabyUrl gives null and moves on to the next URL. An
        // empty array returns null.
        RplCommand retCmd = null;
        try {
            RplLogger.LogDebug(" *** RPL: Initiating data transfer.");
            for (String url : urlArray) {
                retCmd = SendDatabyUrl(url, buf, nTimeout);
                if (retCmd != null)
                    return retCmd;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including an early return, so each transfer ends with the socket
            // closed.
            stop();
        }

        return retCmd;
    }

    private RplCommand SendDatabyUrl(String url, byte[] buf, int nTimeout) {
        RplCommand retCmd;
        try {
            // An already open socket is reused even when it was opened for a different URL than
            // this one.
            if (isWebSocketClosed()) {
                ws = null;
                start(URI.create(url), nTimeout);
            }

            retCmd = sendRplCommand(buf, nTimeout);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return retCmd;
    }

    /**
     * Fails every pending request with the same object, {"result":false,"error":errorMsg}. Each
     * key is taken with remove, so a reply that onMessage routes at the same moment reaches the
     * callback at most once. A callback that throws is logged and the loop goes on to the rest.
     */
    private void CleanAllCallbacks(String errorMsg) {
        if (mapCallbacks.size() == 0)
            return;

        JSONObject result = new JSONObject();
        JsonUtils.SafePutBoolean(result, RESULT_TAG, false);
        JsonUtils.SafePutString(result, "error", errorMsg);
        Set<String> keys = mapCallbacks.keySet();
        for (String key: keys
        ) {
            try {
                MessageConnectCallback messageConnectCallback = mapCallbacks.remove(key);
                if (messageConnectCallback != null) {
                    messageConnectCallback.onMessage(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject safeSend(BaseMessage message) {
        // A null message or a missing client gets an error object before toJsonObject is called.
        if (message == null)
            return createError("Data to send is null.");
        else if (ws == null)
            return createError("Data to send is null.");
        else {
            return safeSend(message.toJsonObject());
        }
    }

    /**
     * Adds the broker fields to msg in place before sending. For example, a non-empty remote
     * mapped value "m" adds mapped:true and url:"m", and an empty one adds mapped:false with the
     * broker's own URL. ok() only means the text was handed to the client without an exception,
     * not that the server replied.
     */
    public JSONObject safeSend(JSONObject msg) {
        if (msg == null)
            return createError("Data to send is null.");

        try {
            if (remoteBrokerParams != null) {
                String mapped = remoteBrokerParams.getRemoteMapped();
                msg.put(MAPPED_TAG, !TextUtils.isEmpty(mapped));
                if (!TextUtils.isEmpty(mapped))
                    msg.put(URL_TAG, mapped);
                else
                    msg.put(URL_TAG, remoteBrokerParams.getUrl());

                msg.put(PROTOCOL_TAG, remoteBrokerParams.getProtocol());
                msg.put(TKEY_TAG, remoteBrokerParams.getRemoteKey());
            }

            send(msg.toString());

            return ok();
        } catch (Exception e) {
            e.printStackTrace();
            return createError(e.getMessage());
        }
    }

    public void send(String str) {
        ws.send(str);
    }

    /**
     * No-op for the interface; connections are opened by start(URI, int) from the per-URL helpers.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {
        try {
            if (ws != null && (ws.isOpen() || ws.isConnecting())) {
                ws.close();
            }

            int nSteps = 0;
            while (!ws.isClosed() && nSteps++ < 300) {
                Thread.sleep(100);
            }
            ws = null;

            bIsConnected = false;
            bIsConnecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the flags show a live or pending connection, pending requests are failed with "WS:
     * Restarting." and the old client is stopped, with a 200 ms pause, before a new one is built.
     * The clear afterwards drops any entries that remain without notifying them. Callers register
     * their callback only after this returns, so their own entry survives.
     */
    public void start(URI serverURI, final int nTimeout ) {
        if (isConnected() || isConnecting()) {
            CleanAllCallbacks("WS: Restarting.");
            stop();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        mapCallbacks.clear();
        bIsConnected = false;
        bIsConnecting = true;
        // connect() returns at once and the handshake finishes on the library's thread, so callers
        // poll isOpen rather than relying on this method to wait.
        ws = new WebSocketClient(serverURI) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                bIsConnected = true;
                bIsConnecting = true;
                RplLogger.LogDebug(" *** RPL: Socket open");
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject result = new JSONObject(message);
                    String transacid = JsonUtils.SafeGetString(result, "transacid", "");
                    if (!TextUtils.isEmpty(transacid)) {
                        MessageConnectCallback messageConnectCallback = mapCallbacks.remove(transacid);
                        if (messageConnectCallback != null) {
                            messageConnectCallback.onMessage(result);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Pending callbacks get a failure object at once, rather than being left for their
                // callers' wait loops.
                CleanAllCallbacks("WS: Closed.");
                RplLogger.LogDebug(" *** RPL: Socket closed");
            }

            @Override
            public void onError(Exception ex) {
                RplLogger.LogError(ex);
                bIsConnected = false;
                bIsConnecting = false;
            }
        };

        // The library pings the server and drops the connection when no answer comes within 30
        // seconds.
        ws.setConnectionLostTimeout(30);
        ws.connect();
    }

    public boolean isConnected() {
        return bIsConnected;
    }

    public boolean isConnecting() {
        return bIsConnecting;
    }

    // Send message
    private JSONObject sendRplCommand(SendRplMessage msg, int nTimeoutSeconds) throws InterruptedException, JSONException {
        final ArrayList<JSONObject> callbackResult = new ArrayList<>(1);
        callbackResult.add(0, null);
        mapCallbacks.put(msg.getTransacid(), new MessageConnectCallback(callbackResult));
        int nSteps = 0;
        int nTotalSteps = nTimeoutSeconds * 5;
        while (!ws.isOpen() && nSteps++ < nTotalSteps) {
            Thread.sleep(100);
        }

        // When the open-wait runs out, nSteps ends at nTotalSteps + 1, which this test catches.
        // The closed and closing checks catch a socket that failed before the limit.
        if (nSteps >= nTotalSteps || ws.isClosed() || ws.isClosing())
            return createError("WS:Processor. Error conecting. Max retry connection.");

        JSONObject result = safeSend(msg);
        if (result.has(RESULT_TAG) && !result.getBoolean(RESULT_TAG)) {
            return result;  // Error
        }

        nSteps = 0;
        while (callbackResult.get(0) == null && nSteps++ < nTotalSteps) {
            Thread.sleep(100);
        }

        if (nSteps >= nTotalSteps)
            return createError("WS:Processor. Error waiting result. Max retry await.");

        return callbackResult.get(0);
    }

    /**
     * Builds the flat failure shape {"result":false,"error":errorMsg} that the rest of the class
     * tests through RESULT_TAG.
     */
    public static JSONObject createError(String errorMsg) {
        JSONObject error = new JSONObject();
        try {
            error.put(RESULT_TAG, false);
            error.put("error", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }

    private JSONObject ok() {
        JSONObject result = new JSONObject();
        try {
            result.put(RESULT_TAG, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    //SendRPL Command=================================================================================
    private void addErrorToCmd(RplCommand cmd, JSONObject jRes) throws JSONException {
        if (jRes == null)
            cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand. Null result.");
        else if (jRes.has(RESULT_TAG) && !jRes.getBoolean(RESULT_TAG)) {
            if (jRes.has("error"))
                cmd.setResult(RplCommand.RPLR_NET_ERROR,
                        "WS:RplCommand. " + jRes.getString("error"));
            else
                cmd.setResult(RplCommand.RPLR_NET_ERROR,
                        "WS:RplCommand. No Message");
        } else
            cmd.setResult(RplCommand.RPLR_DATA_ERROR,
                    "WS:RplCommand. " + jRes.toString());
    }

    // Send rplcommand message
    private RplCommand sendRplCommand(byte[] buf, final int nTimeoutSeconds) throws Exception {
        // Success needs result:true and a "data" field. That field is Base64-decoded and parsed by
        // readReturnCmd with the current cryptProvider. Any failure while decoding or reading
        // becomes RPLR_DATA_ERROR with the exception's message.
        RplCommand retCmd = new RplCommand();
        JSONObject jRes = sendRplCommand(new SendRplMessage(context, "rplcommand", buf), nTimeoutSeconds);
        if (jRes == null) {
            retCmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand: Result null.");
            return retCmd;
        }

        try {
            if (jRes.has(RESULT_TAG) && jRes.getBoolean(RESULT_TAG)
                && jRes.has("data")) {
                byte[] cmdBuf = Base64.decode(jRes.getString("data"));
                retCmd.readReturnCmd(cmdBuf, true, cryptProvider);
            } else
                addErrorToCmd(retCmd, jRes);

            return retCmd;
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null)
                retCmd.setResult(RplCommand.RPLR_DATA_ERROR, "WS:RplCommand: " + e.getMessage());
            else
                retCmd.setResult(RplCommand.RPLR_DATA_ERROR, "WS:RplCommand: Null pointer.");
        }

        return retCmd;
    }

    /**
     * Same as safeSend, except that it uses the broker's download mapping and always sends the
     * fixed "rpldfile" protocol instead of the broker's own.
     */
    private JSONObject safeSendDownloadFile(JSONObject msg) {
        if (msg == null)
            return createError("Data to send is null.");

        try {
            if (remoteBrokerParams != null) {
                String mapped = remoteBrokerParams.getRemoteDownloadMapped();
                msg.put(MAPPED_TAG, !TextUtils.isEmpty(mapped));
                if (!TextUtils.isEmpty(mapped))
                    msg.put(URL_TAG, mapped);
                else
                    msg.put(URL_TAG, remoteBrokerParams.getUrl());

                final String DOWNLOAD_FILE_PROTOCOL = "rpldfile";
                msg.put(PROTOCOL_TAG, DOWNLOAD_FILE_PROTOCOL);
                msg.put(TKEY_TAG, remoteBrokerParams.getRemoteKey());
            }

            send(msg.toString());

            return ok();
        } catch (Exception e) {
            e.printStackTrace();
            return createError(e.getMessage());
        }
    }

    /**
     * Has the same three cases as addErrorToCmd but returns {"error":{"errorCode","errorMsg"}}.
     * Here all three cases use RPLR_NET_ERROR, including a reply that is neither a clear success
     * nor result:false.
     */
    private JSONObject getErrorJson(JSONObject jRes) throws JSONException {
        JSONObject ret = new JSONObject();

        if (jRes == null)
            ret.put("error", new JSONObject()
                    .put("errorCode", RplCommand.RPLR_NET_ERROR)
                    .put("errorMsg","WS:RplCommand. Null result."));
        else if (jRes.has(RESULT_TAG) && !jRes.getBoolean(RESULT_TAG)) {
            if (jRes.has("error"))
                ret.put("error", new JSONObject()
                        .put("errorCode", RplCommand.RPLR_NET_ERROR)
                        .put("errorMsg", "WS:RplCommand. " + jRes.getString("error")));
            else
                ret.put("error", new JSONObject()
                        .put("errorCode", RplCommand.RPLR_NET_ERROR)
                        .put("errorMsg", "WS:RplCommand. No Message"));
        } else
            ret.put("error", new JSONObject()
                     .put("errorCode", RplCommand.RPLR_NET_ERROR)
                     .put("errorMsg", "WS:RplCommand. " + jRes.toString()));

        return ret;
    }

    // Download a file, trying each url in turn
    public JSONObject downloadFile(String[] urlArray, String fileName, final int nTimeoutSeconds) {
        // An empty array returns the "No url" error. Unlike transferData, this does not call stop,
        // so the socket stays open for later downloads.
        try {
            JSONObject jRes = createError("No url");
            for (String url : urlArray) {
                jRes = downloadFile(url, fileName, nTimeoutSeconds);
                // Only a successful download ends the loop; an error goes on to the next url.
                if (jRes != null && jRes.optBoolean(RESULT_TAG))
                    return jRes;
            }
            return jRes;
        } catch (Exception e) {
            e.printStackTrace();
            return createError(e.getMessage());
        }
    }

    @SuppressLint("NewApi")
    private JSONObject downloadFile(String url, String fileName, final int nTimeoutSeconds) {
        try {
            if (isWebSocketClosed()) {
                ws = null;
                start(URI.create(url), nTimeoutSeconds);
            }

            JSONObject jRes = downloadRplFile(new DownloadRplFileMessage(context, "downloadFile", fileName.getBytes(Charset.forName("UTF-8"))), nTimeoutSeconds);
            if (jRes == null) {
                return new JSONObject()
                        .put("error", new JSONObject()
                                .put("errorCode", RplCommand.RPLR_NET_ERROR)
                                .put("errorMsg","WS:RplDownloadFile: Result null."));
            }

            try {
                if (jRes.has(RESULT_TAG) && jRes.getBoolean(RESULT_TAG)
                        && jRes.has("data")) {
                    return jRes;
                } else
                    return getErrorJson(jRes);

            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null)
                    return new JSONObject()
                            .put("error", new JSONObject()
                                    .put("errorCode", RplCommand.RPLR_DATA_ERROR)
                                    .put("errorMsg", "WS:RplDownloadFile: " + e.getMessage()));
                else
                    return new JSONObject()
                            .put("error", new JSONObject()
                                    .put("errorCode", RplCommand.RPLR_DATA_ERROR)
                                    .put("errorMsg", "WS:RplDownloadFile: Null pointer."));
            }

        } catch (Exception e) {
            e.printStackTrace();
            return createError(e.getMessage());
        }
    }

    // Send downloadFile message
    private JSONObject downloadRplFile(DownloadRplFileMessage msg, int nTimeoutSeconds) throws InterruptedException, JSONException {
        // The timing is the same as in sendRplCommand: nTimeoutSeconds × 5 steps of 100 ms for
        // each wait, and a value of 0 always ends in the connection error. The entry is left in
        // mapCallbacks on a timeout.
        final ArrayList<JSONObject> callbackResult = new ArrayList<>(1);
        callbackResult.add(0, null);
        mapCallbacks.put(msg.getTransacid(), new MessageConnectCallback(callbackResult));
        int nSteps = 0;
        int nTotalSteps = nTimeoutSeconds * 5;
        // This wait checks that a client object exists and that the socket is open.
        while (isWebSocketClosed() && nSteps++ < nTotalSteps) {
            Thread.sleep(100);
        }

        // ws is tested for null again because the loop can end on its step limit while no client
        // exists.
        if (nSteps >= nTotalSteps || ws == null || ws.isClosed() || ws.isClosing())
            return createError("WS:Processor. Error conecting. Max retry connection.");

        JSONObject result = safeSendDownloadFile(msg.toJsonObject());
        if (result.has(RESULT_TAG) && !result.getBoolean(RESULT_TAG)) {
            return result;  // Error
        }

        nSteps = 0;
        while (callbackResult.get(0) == null && nSteps++ < nTotalSteps) {
            Thread.sleep(100);
        }

        if (nSteps >= nTotalSteps)
            return createError("WS:Processor. Error waiting result. Max retry await.");

        return callbackResult.get(0);
    }
}
