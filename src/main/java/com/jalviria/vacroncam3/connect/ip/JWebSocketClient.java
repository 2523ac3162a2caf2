/*
 * WebSocket client on the RFC 6455 draft whose callbacks only write a fixed error-level log line.
 * Message contents, close codes and exceptions are neither kept nor passed on.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

public class JWebSocketClient extends WebSocketClient {
    /**
     * No connection is made here; it starts when the inherited connect or connectBlocking is
     * called.
     */
    public JWebSocketClient(URI serverUri) {
        super(serverUri, new Draft_6455());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.e("TAG", "onOpen()");
    }

    @Override
    public void onMessage(String message) {
        Log.e("TAG", "onMessage(String)");
    }

    @Override
    public void onMessage(ByteBuffer bytes) {

        Log.e("TAG", "onMessage(ByteBuffer)");
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.e("TAG", "onClose()");
    }

    @Override
    public void onError(Exception ex) {
        Log.e("TAG", "onError()");
    }
}
