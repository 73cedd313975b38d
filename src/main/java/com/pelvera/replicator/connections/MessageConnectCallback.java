/*
 * Stores each reply passed to onMessage in slot 0 of a caller-owned list that the caller polls; a
 * null reply or a thrown exception is stored as an error object instead.
 */
package com.pelvera.replicator.connections;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageConnectCallback  {
    private final ArrayList<JSONObject> lstJsonObjects;

    public MessageConnectCallback(@NonNull ArrayList<JSONObject> lstResult) {
        this.lstJsonObjects = lstResult;
    }

    /**
     * Inserting at index 0 shifts earlier entries back, so slot 0 always holds the newest result.
     */
    public void onMessage(JSONObject jsonObject) {
        try {
            if (jsonObject == null)
                lstJsonObjects.add(0, WebSocketTransport.createError("WS:Processor. Response Empty"));
            else
                 lstJsonObjects.add(0, WebSocketTransport.processJson(jsonObject));
        } catch (Exception e) {
            e.printStackTrace();
            lstJsonObjects.add(0, WebSocketTransport.createError("WS:Processor. " + e.getMessage()));
         }

    }
}
