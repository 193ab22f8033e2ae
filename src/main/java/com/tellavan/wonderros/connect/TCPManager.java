/*
 * A process-wide singleton. Connect and write tasks queue on one executor thread and so run in the
 * order they are called, while each successful connect starts a reader thread that posts received
 * text until the stream ends. The socket field is shared across these threads and is cleared
 * either by closeConnection or by the reader of the current socket. setHandler must be called
 * before init, or the connect result is never seen.
 */
package com.tellavan.wonderros.connect;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one plain TCP connection to the robot. Connects and writes on its own thread, in call order, so a
 * message written right after init goes out once connected. Posts 1 on connect, 2 on disconnect and
 * 3 with the text received as obj to the handler set.
 */
public class TCPManager {

    private static final TCPManager instance = new TCPManager();
    /**
     * A single thread, so a writeMsg queued after init waits until the connect attempt has
     * finished.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile Handler handler;
    private volatile Socket socket;

    public static TCPManager getInstance() {
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void init(final String ip, final int port) {
        writer.execute(() -> {
            try {
                Socket s = new Socket(ip, port);
                // Published before message 1 is posted, so a handler reacting to that message
                // already sees isConnected return true.
                socket = s;
                post(1, null);
                // Reading gets its own thread because read blocks; the socket is passed in so the
                // reader can later tell whether it is still the current one.
                new Thread(() -> read(s), "TCPManager-read").start();
            } catch (IOException e) {
                Log.e("TCPManager", "connect " + ip + ":" + port, e);
                post(2, null);
            }
        });
    }

    public void writeMsg(final String msg) {
        writer.execute(() -> {
            Socket s = socket;
            // With no socket, or a closed one, the message is dropped rather than kept for later.
            if (s == null || s.isClosed()) {
                return;
            }
            try {
                s.getOutputStream().write(msg.getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            } catch (IOException e) {
                Log.e("TCPManager", "write", e);
            }
        });
    }

    public void closeConnection() {
        Socket s = socket;
        // Cleared before closing, so writes queued afterwards are dropped. Closing also makes the
        // reader's blocking read fail, and that thread then posts 2.
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e("TCPManager", "close", e);
            }
        }
    }

    private void read(Socket s) {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = s.getInputStream();
            int length;
            while ((length = in.read(buffer)) != -1) {
                // Each chunk is posted as it arrives, so one message sent by the robot may come in
                // several pieces, or several messages may come in one.
                post(3, new String(buffer, 0, length, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.i("TCPManager", "read ended: " + e.getMessage());
        }
        // Only clears the field if a newer init has not replaced this socket in the meantime.
        if (socket == s) {
            socket = null;
        }
        post(2, null);
    }

    /**
     * Reads the handler once into a local, so a concurrent setHandler cannot change it between the
     * check and the use; with no handler the event is dropped.
     */
    private void post(int what, Object obj) {
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, obj).sendToTarget();
        }
    }
}
