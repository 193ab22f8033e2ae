/*
 * A WebSocketClient subclass whose four callbacks only log under the tag JWebSocketClient, so
 * incoming text is dropped after logging unless a subclass overrides onMessage. Connecting,
 * sending and closing are left to the library base class.
 */
package com.tellavan.wonderros.connect;

import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * The robot's rosbridge WebSocket (ws://ip:9090); screens override onMessage for what the robot sends.
 */
public class JWebSocketClient extends WebSocketClient {

    public JWebSocketClient(URI serverUri) {
        super(serverUri);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.i("JWebSocketClient", "onOpen");
    }

    @Override
    public void onMessage(String message) {
        Log.i("JWebSocketClient", "onMessage " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i("JWebSocketClient", "onClose " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        // Passes the exception along so its stack trace reaches the log.
        Log.e("JWebSocketClient", "onError", ex);
    }
}
