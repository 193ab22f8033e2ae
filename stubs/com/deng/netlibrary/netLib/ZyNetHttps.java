/*
 * Stand-in for the netLib library's com.deng.netlibrary.netLib.ZyNetHttps (the library cannot be had),
 * written from the app's callers alone: it posts JSON-RPC 2.0 requests over HTTP.
 */
package com.deng.netlibrary.netLib;

import android.content.Context;

import com.deng.netlibrary.netLib.response.StrResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON-RPC client: {@code getInstances().newBuilder(url, method).tag(c).type(t).params_array(..).RPC()}.
 */
public class ZyNetHttps {

    private static final ZyNetHttps INSTANCE = new ZyNetHttps();
    private static final AtomicInteger ids = new AtomicInteger();
    /** One worker, so requests reach the robot in the order they are made. */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ZyNetHttps");
        thread.setDaemon(true);
        return thread;
    });

    public static ZyNetHttps getInstances() {
        return INSTANCE;
    }

    public Builder newBuilder(String url, String method) {
        return new Builder(url, method);
    }

    /** One request: type names the params array sent (1 ints, 2 strings, other types none). */
    public static class Builder {
        private final String url, method;
        private int type;
        private int[] ints;
        private String[] strings;
        private StrResponseHandler handler;

        Builder(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public Builder tag(Context context) {
            return this;
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder params_array(int[] ints, String[] strings, float[] floats) {
            this.ints = ints;
            this.strings = strings;
            return this;
        }

        public Builder callBack(StrResponseHandler handler) {
            this.handler = handler;
            return this;
        }

        /** Queues the request on the worker thread; the callback runs on a new thread, which has no Looper. */
        public void RPC() {
            worker.execute(this::post);
        }

        private void post() {
            int code = -1;
            String text;
            try {
                JSONArray params = new JSONArray();
                if (type == 1 && ints != null) {
                    for (int i : ints) params.put(i);
                } else if (type == 2 && strings != null) {
                    for (String s : strings) params.put(s);
                }
                JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("method", method)
                        .put("params", params).put("id", ids.incrementAndGet());
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = conn.getResponseCode();
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                text = in == null ? "" : read(in);
                conn.disconnect();
            } catch (IOException | JSONException e) {
                text = String.valueOf(e);
            }
            if (handler == null) return;
            int status = code;
            String answer = text;
            Thread callback = new Thread(() -> {
                if (status == HttpURLConnection.HTTP_OK) {
                    handler.onSuccess(status, answer);
                } else {
                    handler.onFailure(status, answer);
                }
                handler.onFinish(status);
            }, "ZyNetHttps " + method);
            callback.setDaemon(true);
            callback.start();
        }

        private static String read(InputStream in) throws IOException {
            try (in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                return buf.toString(StandardCharsets.UTF_8);
            }
        }
    }
}
