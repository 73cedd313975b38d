/*
 * Carries replication payloads and file-download requests to a remote broker over a WebSocket,
 * turning the asynchronous socket into blocking request/reply calls. For each URL tried, an absent
 * or closed socket is reopened through start(), whose connect result arrives in
 * onCompleted(Exception, WebSocket) and stores ws. The sending thread registers a callback under
 * the message's transaction id in _callbacks, polls until ws is set, sends JSON enriched with
 * broker parameters, then polls until the reply slot fills. Incoming text frames are routed by
 * transacid in onStringAvailable, while connect errors, close errors and restarts fail every
 * pending callback with a result-false object.
 */
package com.pelvera.replicator.connections;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.interfaces.ICryptProvider;
import com.pelvera.replicator.interfaces.ITransport;
import com.pelvera.replicator.messages.BaseMessage;
import com.pelvera.replicator.messages.DownloadRplFileMessage;
import com.pelvera.replicator.messages.SendRplMessage;
import com.pelvera.replicator.protocol.RplCommand;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;

public class WebSocketTransport implements ITransport, 
                                           AsyncHttpClient.WebSocketConnectCallback, 
                                           WebSocket.StringCallback,
                                           DataCallback, 
                                           CompletedCallback 
{
    /**
     * The shared instance only holds the application context (taken in the constructor), so
     * keeping it in a static field does not pin an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static WebSocketTransport mDefaultInstance = null;
    
    /**
     * Creates the shared instance on first use; later calls swap in the given provider and broker
     * params when they are different references, but the context passed on those later calls is
     * ignored.
     */
    public static WebSocketTransport getDefaultInstance(Context context, ICryptProvider provider, RemoteBrokerParams remoteBrokerParams)
    {
        if (mDefaultInstance == null) {
            mDefaultInstance = new WebSocketTransport(context, provider, remoteBrokerParams);
        } else {
            if (mDefaultInstance._provider != provider) {
                mDefaultInstance._provider = provider;
            }
            if (mDefaultInstance.m_RemoteBrokerParams != remoteBrokerParams) {
                mDefaultInstance.m_RemoteBrokerParams = remoteBrokerParams;
            }
        }
        return mDefaultInstance;
    }

    /**
     * Key names used both in outgoing JSON (tkey, url, mapped, protocol) and in the result objects
     * built by createError and ok.
     */
    public static final String RESULT_TAG = "result";
    public static final String TKEY_TAG = "tkey";
    public static final String URL_TAG = "url";
    public static final String MAPPED_TAG = "mapped";
    public static final String PROTOCOL_TAG = "protocol";
    
    
    private RemoteBrokerParams m_RemoteBrokerParams;
    private WebSocket ws;
    private AsyncHttpClient asyncHttpClient;
    private Context context;
    private boolean bIsConnected;
    private boolean bIsConnecting;
    /**
     * Pending replies keyed by transaction id. start() replaces the map with a new one, so entries
     * registered before a restart are only reachable through the CleanAllCallbacks call that
     * precedes it.
     */
    private ConcurrentHashMap<String, MessageConnectCallback> _callbacks;

    private ICryptProvider _provider = null;

    public WebSocketTransport(Context context, ICryptProvider provider, RemoteBrokerParams remoteBrokerParam) {
        // The application context is kept rather than the caller's, since the object can outlive
        // the caller through mDefaultInstance.
        this.context = context.getApplicationContext();
        this.asyncHttpClient = AsyncHttpClient.getDefaultInstance();
        bIsConnected = false;
        bIsConnecting = false;

        m_RemoteBrokerParams = remoteBrokerParam;
        _callbacks = new ConcurrentHashMap<>();

        _provider = provider;
        
    }

    /**
     * True only when a socket is stored and still open; the send paths treat false as "reconnect
     * before sending".
     */
    private boolean checkWebSocketIdle() {
        
        if (ws == null){
            return false;
        } else {
            return ws.isOpen();
        }
        
    }

    @Override
    public void start() {
       
    }

    /**
     * Tries each URL in order and returns the first non-null command. SendDatabyUrl yields null
     * only when it catches an exception, so the next URL is tried on such failures, not on an
     * error result. With an empty array the result is null. The finally block closes the socket
     * after every call, so each transfer reconnects.
     */
    @Override
    public RplCommand transferData(String[] values, byte[] data, int timeout) {

        RplCommand result = null;

        try {

            RplLogger.LogDebug(" *** RPL: Initiating data transfer.");

            for (String url : values) {
                result = SendDatabyUrl(url,data,timeout);
                if(result!=null)
                    return result;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stop();
        }

        return result;
    }

    private static Uri createUri(Uri mappedUri){
        
        if (mappedUri.getScheme().startsWith("ws"))    
            return Uri.parse(mappedUri.toString().replaceFirst("ws", "http"));
        else
            return mappedUri;

    }

    private  RplCommand SendDatabyUrl(String url, byte[] data, int timeout){

        RplCommand result = null;

        try{
            // Reconnects only when no open socket exists. Otherwise the open socket is reused even
            // if it was opened for a different URL.
            if (!checkWebSocketIdle()) {
                ws = null;
                start(createUri(Uri.parse(url)), timeout);
            }

            result = SendRplCommand(data, timeout);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Delivers the same {result:false, error:errorMsg} object to every pending callback. Each
     * entry is removed before it is notified, so a callback is answered at most once, even if
     * onStringAvailable is removing entries at the same time. An exception from one callback does
     * not stop the rest.
     */
    private void CleanAllCallbacks(String errorMsg){
        if (_callbacks == null ) {
            return;
        }
        
        if (_callbacks.size() == 0) {
            return;
        }

        JSONObject tmp = new JSONObject();
        try{
            tmp.put("result", false).put("error",errorMsg);
        }catch (JSONException e){
            e.printStackTrace();
        }

        for (String key : _callbacks.keySet()){
            try{
                if( _callbacks.containsKey(key))
                    _callbacks.remove(key).onMessage(tmp);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onCompleted(Exception ex, WebSocket webSocket) {
        if (ex != null) {
            ex.printStackTrace();
            CleanAllCallbacks(ex.getMessage());
            bIsConnected = false;
            bIsConnecting = false;
            return;
        }

        ws = webSocket;
        ws.setStringCallback(this);
        ws.setDataCallback(this);
        ws.setClosedCallback(this);

        bIsConnected = true;
        bIsConnecting = false;
        
    }

    /**
     * Sends a message over the transport.
     * 
     * @param message
     *            Data to send
     * @return OK result on send, else an error result
     */
    public JSONObject safeSend(BaseMessage message) {

        // Sending is refused until a connected socket has been stored.
        if (message == null)
            return createError("Data to send is null.");

        if (ws == null)
            return createError("Data to send is null.");

        return safeSend(message.toJsonObject());
    }

    /**
     * Adds routing fields before sending. With an empty remote mapping, mapped=false and
     * url=getUrl(); with mapping "m", mapped=true and url="m". If the broker params are null, the
     * tkey line throws and the catch returns an error result carrying the exception message. ok()
     * only means the frame was handed to the socket, not that the broker answered.
     */
    public JSONObject safeSend(JSONObject jsonMessage) {

        if (jsonMessage == null)
            return createError("Data to send is null.");

        try{


            if( m_RemoteBrokerParams!=null) {
                String mapped = m_RemoteBrokerParams.getRemoteMapped();
                jsonMessage.put(MAPPED_TAG, !TextUtils.isEmpty(mapped));

                if(!TextUtils.isEmpty(mapped))
                    jsonMessage.put(URL_TAG, mapped);
                else
                    jsonMessage.put(URL_TAG, m_RemoteBrokerParams.getUrl());

                jsonMessage.put(PROTOCOL_TAG, m_RemoteBrokerParams.getProtocol());
            }

            jsonMessage.put(TKEY_TAG, m_RemoteBrokerParams.getRemoteKey());
            send(jsonMessage.toString());

            return ok();

     }catch (Exception e){
          e.printStackTrace();
          return createError(e.getMessage());
      }

    }

    /**
     * Requires a non-null ws; callers reach it only inside try blocks.
     */
    public void send(String data) {

        ws.send(data);
    }
    
    @Override
    public void stop(){
        try{
            if (ws != null) {
                if (ws.isOpen() || ws.isPaused()) {
                    ws.close();
                }
            }
            ws = null;
            bIsConnected = false;
            bIsConnecting = false;
            
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When already connected or connecting, pending callbacks are failed with "WS: Restarting.",
     * the socket is closed, and a 200 ms pause follows before the new request. The timeout is
     * given in seconds and passed to the request in milliseconds, e.g. 10 becomes 10000. The
     * connect outcome arrives asynchronously in onCompleted(Exception, WebSocket).
     */
    public void start(Uri uri, int timeOutInSeconds) {

        if (isConnected() || isConnecting()) {
            CleanAllCallbacks("WS: Restarting.");
            stop();
            try{
                Thread.sleep(200);
            }catch (InterruptedException e){
                e.printStackTrace();
            }

        }

        _callbacks = new ConcurrentHashMap<>();
        bIsConnected = false;
        bIsConnecting = true;

        ws = null;

        AsyncHttpGet webSocketRequest = new AsyncHttpGet(uri);
        webSocketRequest.setTimeout(timeOutInSeconds * 1000);
        this.asyncHttpClient.websocket(webSocketRequest, (String) null, this);
    }


    public boolean isConnected() {
        return bIsConnected;
    }
    
    public boolean isConnecting() {
        return bIsConnecting;
    }

    /**
     * Blocks the calling thread, so it must not run on the thread that delivers socket callbacks.
     * Each wait phase polls every 100 ms for at most timeout*5 tries. For example, timeout 10
     * allows 50 tries, about 5 seconds to connect and another 5 seconds for the reply.
     */
    private JSONObject sendRplCommand(SendRplMessage message, int timeout) throws InterruptedException, JSONException {
        

        // One-slot list handed to the callback; slot 0 starts as null, and the second loop waits
        // for it to become non-null.
        ArrayList<JSONObject> result = new ArrayList<>(1);
        result.add(0,null);
        MessageConnectCallback cb = new MessageConnectCallback(result);


        String transacId = message.getTransacid();

        // Registered before sending so a fast reply can still find its entry in onStringAvailable.
        _callbacks.put(transacId,cb);

        JSONObject jsonSendResult = null;
        int count = 0;
        int maxTry = timeout * 5;

        // Wait for connection.
        while(ws == null){

            if (count >= maxTry)
                break;

            count++;

            Thread.sleep(100);

        }

        if (count >= maxTry)
            return createError("WS:Processor. Error conecting. Max retry connection.");
        else
        {
            jsonSendResult = safeSend(message);

            // A send failure is returned at once instead of waiting out the reply timeout; the
            // callback stays registered until a restart or close clears it.
            if (jsonSendResult.has(RESULT_TAG) && !jsonSendResult.getBoolean(RESULT_TAG)){
                return jsonSendResult;
            }

            count = 0;
            while(result.get(0)==null){

                if (count >= maxTry)
                    break;

                count++;

                Thread.sleep(100);
            }

            if (count >= maxTry)
                return createError("WS:Processor. Error waiting result. Max retry await.");
            else
                return result.get(0);
        }

    }

    /**
     * Shared error shape {result:false, error:message} that the send, wait and download paths
     * return and that addErrorToCmd and processJson read.
     */
    public static JSONObject createError(String errorMessage){

        JSONObject result = new JSONObject();
        try{
            result.put(RESULT_TAG, false);
            result.put("error",errorMessage);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return result;

    }

    private JSONObject ok(){

        JSONObject result = new JSONObject();
        try{
            result.put(RESULT_TAG,true);

        }catch (JSONException e){
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Maps a non-success reply onto the command. A null reply or result:false counts as a network
     * error. Any other reply, such as result:true without data or no result key at all, is a data
     * error carrying the whole JSON text.
     */
    private void addErrorToCmd(RplCommand cmd, JSONObject  result) throws JSONException{

        if(result == null)
            cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand. Null result.");
        else if (result.has(RESULT_TAG) && !result.getBoolean(RESULT_TAG))
            if (result.has("error"))
                cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand. "+result.getString("error"));
            else
                cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand. No Message");
        else
            cmd.setResult(RplCommand.RPLR_DATA_ERROR, "WS:RplCommand. "+ result.toString());


    }
    
    /**
     * Normalises a reply. result:true passes through unchanged; result:false becomes a new error
     * object carrying the error text. A reply without the key becomes an error containing its
     * dump. A non-boolean result makes getBoolean throw, and that exception's message becomes the
     * error.
     */
    public static JSONObject processJson(JSONObject result){

        if (result == null)
            return createError("WS:RplCommand. No json");

        try{

            if (result.has(RESULT_TAG)) {
                if (!result.getBoolean(RESULT_TAG))
                    if (result.has("error")) {
                        return createError("WS:RplCommand."+result.getString("error"));
                    }else{
                        return createError("WS:RplCommand. Result false. No message");
                    }
                else
                    return result;

            }else{

                return createError("WS:RplCommand. NO result. data:" + result.toString());

            }
        } catch (Exception ex){
            ex.printStackTrace();
            if (ex.getMessage()!=null)
                return createError(ex.getMessage());
            else
                return createError("WS:RplCommand. Null Pointer");
        }

    }
    /**
     * Send Rpl command over WS
     *
     * @return Return of command.
     */
    public RplCommand SendRplCommand(byte[] data, int timeout) throws Exception{

        RplCommand cmd = new RplCommand();

        SendRplMessage msg = new SendRplMessage(context, "rplcommand",data);
        JSONObject result = sendRplCommand(msg,timeout);


        if(result == null){
            cmd.setResult(RplCommand.RPLR_NET_ERROR, "WS:RplCommand: Result null.");
            return cmd;
        }

        try{
            if (result.has(RESULT_TAG) && result.getBoolean(RESULT_TAG) && result.has("data")){
                String dataB64 = result.getString("data");

                cmd.readReturnCmd(Base64.decode(dataB64), true,_provider);

            }else {
                addErrorToCmd(cmd,result);
            }

        }catch (Exception ex){
            ex.printStackTrace();
            if (ex.getMessage()!=null)
                cmd.setResult(RplCommand.RPLR_DATA_ERROR, "WS:RplCommand: "+ex.getMessage());
            else
                cmd.setResult(RplCommand.RPLR_DATA_ERROR, "WS:RplCommand: Null pointer.");
        }

        return  cmd;
    }

    @Override
    public void onStringAvailable(String s) {
        try{

            JSONObject mRes = new JSONObject(s);
            String tId ="";
            if(mRes.has("transacid")){
                tId = mRes.getString("transacid");
                if( _callbacks.containsKey(tId)){
                    _callbacks.remove(tId).onMessage(mRes);
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
        if (byteBufferList!=null)
            byteBufferList.recycle();
    }

    @Override
    public void onCompleted(Exception ex) {
        if (ex != null){
            if(ex.getMessage()!= null){
                CleanAllCallbacks("WS:RplCommand. "+ex.getMessage());
            }
        }

        bIsConnected = false;
        bIsConnecting = false;

        ws = null;
        
    }
    
    /**
     * Same enrichment as safeSend(JSONObject), but the mapping comes from getRemoteDownloadMapped
     * and the protocol is always "rpldfile".
     */
    public JSONObject safeSendDownloadFile(JSONObject jsonMessage) {

        if (jsonMessage == null)
            return createError("Data to send is null.");

        try{


            if( m_RemoteBrokerParams!=null) {
                String mapped = m_RemoteBrokerParams.getRemoteDownloadMapped(); 
                jsonMessage.put(MAPPED_TAG, !TextUtils.isEmpty(mapped));

                if(!TextUtils.isEmpty(mapped))
                    jsonMessage.put(URL_TAG, mapped);
                else
                    jsonMessage.put(URL_TAG, m_RemoteBrokerParams.getUrl());

                jsonMessage.put(PROTOCOL_TAG, "rpldfile");
            }

            jsonMessage.put(TKEY_TAG, m_RemoteBrokerParams.getRemoteKey());
            send(jsonMessage.toString());

            return ok();

        }catch (Exception e){
            e.printStackTrace();
            return createError(e.getMessage());
        }

    }
    
    /**
     * Builds the nested form {"error":{"errorCode","errorMsg"}}; every branch uses the network
     * error code. Note that a reply without result:true is wrapped here even when it carries no
     * result key at all.
     */
    private JSONObject addErrorToJSONObject(JSONObject object, JSONObject result) throws JSONException{

    	if (object == null)
    		object = new JSONObject();
    	
        if(result == null)
        	object.put("error", new JSONObject().put("errorCode", RplCommand.RPLR_NET_ERROR).put("errorMsg", "WS:RplCommand. Null result."));
            
        else if (result.has(RESULT_TAG) && !result.getBoolean(RESULT_TAG))
            if (result.has("error"))
                object.put("error", new JSONObject().put("errorCode", RplCommand.RPLR_NET_ERROR).put("errorMsg", "WS:RplCommand. "+result.getString("error")));
            else
            	object.put("error", new JSONObject().put("errorCode", RplCommand.RPLR_NET_ERROR).put("errorMsg", "WS:RplCommand. No Message"));
        else
        	object.put("error", new JSONObject().put("errorCode", RplCommand.RPLR_NET_ERROR).put("errorMsg", "WS:RplCommand. "+ result.toString()));
        return object;
    }
    
    /**
     * Tries each URL until one returns result:true; otherwise the last attempt's result is
     * returned, or the "No url" error if the array is empty. Nested error objects from
     * DownloadFilebyUrl carry no result key, so optBoolean reads them as false and the loop goes
     * on. Unlike transferData, the socket is left open afterwards.
     */
    public JSONObject DownloadFile(String[] values, String remoteFile, String localFile, int timeout) throws Exception {
    	
    	try {
			JSONObject result = createError("No url");

			for (String url : values) {
				result = DownloadFilebyUrl(url, remoteFile, localFile, timeout);
				if(result!=null && result.optBoolean(RESULT_TAG))
			        return result;
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return createError(e.getMessage());
		}
    	
    }

    /**
     * Reconnects if needed, then requests the remote file. A successful reply is returned as
     * received; failures come back in the nested error form from addErrorToJSONObject. Only
     * exceptions caught by the outer try come back in the flat {result:false, error} form.
     */
    public JSONObject DownloadFilebyUrl(String url, String remoteFileName, String localFileName, int timeout) throws Exception {
		
    	try {

        	if (!checkWebSocketIdle()) {

    			ws = null;
    			start(createUri(Uri.parse(url)), timeout);
    		}
    		
    		// The message payload is the remote file name as UTF-8 bytes; localFileName is not
    		// used here.
    		DownloadRplFileMessage msg = new DownloadRplFileMessage(context, "downloadFile" , remoteFileName.getBytes(Charset.forName("UTF-8")));
            JSONObject result = downloadRplFile(msg,timeout);


            
            if(result == null)
                return new JSONObject().put("error", new JSONObject().put("errorCode", RplCommand.RPLR_NET_ERROR).put("errorMsg", "WS:RplDownloadFile: Result null."));
                

            try{
                
            	if (result.has(RESULT_TAG) && result.getBoolean(RESULT_TAG) && result.has("data")) {
                    
                    return result;
                }
                    
                else 
                	return addErrorToJSONObject(null, result);
                

            }catch (Exception ex){
            	
                ex.printStackTrace();
                
                if (ex.getMessage()!=null)
                    return new JSONObject().put("error", new JSONObject().put("errorCode", RplCommand.RPLR_DATA_ERROR).put("errorMsg", "WS:RplDownloadFile: "+ex.getMessage()));
                    
                else
                	return new JSONObject().put("error", new JSONObject().put("errorCode", RplCommand.RPLR_DATA_ERROR).put("errorMsg", "WS:RplDownloadFile: Null pointer."));
                
            }
    		
		} catch (Exception e) {
			e.printStackTrace();
			return createError(e.getMessage());
		}
  
    }

    /**
     * Same register, wait-for-socket, send and wait-for-reply sequence as sendRplCommand, with the
     * same limit of timeout*5 polls of 100 ms per phase. The download-specific send path is used.
     */
    private JSONObject downloadRplFile(DownloadRplFileMessage message, int timeout) throws InterruptedException, JSONException {

        ArrayList<JSONObject> result = new ArrayList<>(1);
        result.add(0,null);
        MessageConnectCallback cb = new MessageConnectCallback(result);


        String transacId = message.getTransacid();

        _callbacks.put(transacId,cb);

        JSONObject jsonSendResult = null;
        int count = 0;
        int maxTry = timeout * 5;

        // Wait for connection.
        while(ws == null){

            if (count >= maxTry)
                break;

            count++;

            Thread.sleep(100);

        }

        if (count >= maxTry)
            return createError("WS:Processor. Error conecting. Max retry connection.");
        else
        {
        	
            // The connection wait above guarantees ws was set. It can still be cleared by a close
            // before this send, in which case send throws and the error result is returned.
            jsonSendResult = safeSendDownloadFile(message.toJsonObject());

            if (jsonSendResult.has(RESULT_TAG) && !jsonSendResult.getBoolean(RESULT_TAG)){
                return jsonSendResult;
            }

            count = 0;
            while(result.get(0)==null){

                if (count >= maxTry)
                    break;

                count++;

                Thread.sleep(100);
            }

            if (count >= maxTry)
                return createError("WS:Processor. Error waiting result. Max retry await.");
            else
                return result.get(0);
        }

    }

}
