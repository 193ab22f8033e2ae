/*
 * Closes a socket client and then blocks the calling thread for sleepMs milliseconds; a null
 * client is ignored and exceptions are only printed.
 */
package com.tellavan.wonderros.utils;

import com.tellavan.wonderros.connect.JWebSocketClient;

public class WebSocketUtils {
    public static int sleepMs = 200;
    /**
     * 断开socket连接
     */
    public static void disconnectAllSocket(JWebSocketClient client){
        if (client != null) {
            try {
                client.close();
                // 等待连接关闭
                Thread.sleep(sleepMs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
