/*
 * Subclasses the Java-WebSocket client for a given server URI, but all four callbacks have empty
 * bodies, so opening, incoming text messages, closing and errors cause no action here.
 */
package com.pelvera.replicator.connections;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClientReplicator extends WebSocketClient {

    public WebSocketClientReplicator(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onClose(int code, String reason, boolean remote) {

    }

    @Override
    public void onError(Exception ex) {

    }

}
