/*
 * Stand-in for the ROS robot that the app drives, used for runs and tests on this machine.
 * It offers, on one host (normally 127.0.0.1):
 *   9090 TCP  rosbridge WebSocket (call_service gets a service_response; other ops are printed)
 *   8080 HTTP MJPEG video server (/stream?topic=..., /snapshot?topic=...) showing a drawn picture
 *   9030 HTTP JSON-RPC 2.0 server (NetWorkTest, SetLLMKey, SetVLLMKey, GetAPIKey, ...)
 *   9026 TCP  Wi-Fi set-up port ({"setwifi":{...}} is printed)
 *   9027 TCP  key set-up port ({} asks for the keys, {"llm_key":..,"vllm_key":..} sets them)
 *   9027 UDP  discovery (any datagram is answered with the device id)
 * Every received thing is printed as one line and appended to the public list {@code log}.
 */
package robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RobotStandIn {
    public static final int WIDTH = 640, HEIGHT = 480;

    /** Every printed line, in arrival order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final String host, deviceId, language;
    private volatile boolean running = true;
    private volatile String llmKey = "", vllmKey = "";
    private volatile double targetX = -1, targetY = -1;
    private volatile String lastTopic = "";
    private final Map<String, int[][]> ranges = new LinkedHashMap<>(); // name -> {min LAB, max LAB}
    private String currentColour = "red";
    private int[][] pendingRange;
    private final Map<String, byte[]> jpegs = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "robot-stand-in");
        t.setDaemon(true);
        return t;
    });
    private Ws ws;
    private HttpServer video, rpc;
    private ServerSocket wifiPort, keyPort;
    private DatagramSocket discovery;

    private RobotStandIn(String host, String deviceId, String language) {
        this.host = host;
        this.deviceId = deviceId;
        this.language = language;
        ranges.put("red", new int[][]{{0, 150, 130}, {255, 255, 255}});
        ranges.put("green", new int[][]{{47, 0, 135}, {255, 110, 255}});
        ranges.put("blue", new int[][]{{0, 0, 0}, {255, 255, 110}});
        ranges.put("black", new int[][]{{0, 0, 0}, {40, 255, 255}});
    }

    public static RobotStandIn start(String host, String deviceId, String language) {
        System.setProperty("java.awt.headless", "true");
        RobotStandIn r = new RobotStandIn(host, deviceId, language);
        try {
            r.startAll();
        } catch (Exception e) {
            r.stop();
            throw new RuntimeException("robot stand-in could not start: " + e, e);
        }
        return r;
    }

    public static void main(String[] args) throws Exception {
        String id = args.length > 0 ? args[0] : "ROSORIN_MECANUM_640_480";
        String lang = args.length > 1 ? args[1] : "English";
        start("127.0.0.1", id, lang);
        System.out.println("robot stand-in running on 127.0.0.1 as " + id + " (" + lang + ")");
        Thread.currentThread().join();
    }

    private void startAll() throws Exception {
        ws = new Ws(new InetSocketAddress(host, 9090));
        ws.setReuseAddr(true);
        ws.start();
        if (!ws.started.await(5, TimeUnit.SECONDS) || ws.failure != null)
            throw new IOException("WebSocket 9090: " + ws.failure);

        video = HttpServer.create(new InetSocketAddress(host, 8080), 0);
        video.createContext("/", this::serveVideo);
        video.setExecutor(pool);
        video.start();

        rpc = HttpServer.create(new InetSocketAddress(host, 9030), 0);
        rpc.createContext("/", this::serveRpc);
        rpc.setExecutor(pool);
        rpc.start();

        wifiPort = listen(9026);
        keyPort = listen(9027);

        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(host, 9027));
        pool.execute(this::discoveryLoop);
    }

    /** Closes every listener and connection; the ports are free when this returns. */
    public void stop() {
        running = false;
        try { if (ws != null) ws.stop(1000); } catch (Exception ignored) { }
        if (video != null) video.stop(0);
        if (rpc != null) rpc.stop(0);
        for (AutoCloseable c : new AutoCloseable[]{wifiPort, keyPort, discovery}) {
            try { if (c != null) c.close(); } catch (Exception ignored) { }
        }
        for (Socket s : clients) {
            try { s.close(); } catch (IOException ignored) { }
        }
        pool.shutdownNow();
        // A listener closed while its thread waits in accept keeps the port until that thread is out.
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
    }

    private void print(String line) {
        System.out.println(line);
        log.add(line);
    }

    // ---------------------------------------------------------------- WebSocket 9090 (rosbridge)

    private class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception failure;

        Ws(InetSocketAddress address) { super(address); }

        @Override public void onStart() { started.countDown(); }
        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
        @Override public void onError(WebSocket conn, Exception ex) {
            if (conn == null) { failure = ex; started.countDown(); }
        }
        @Override public void onMessage(WebSocket conn, String text) {
            String reply = handleRosbridge(text);
            if (reply != null) conn.send(reply);
        }
    }

    private String handleRosbridge(String text) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            print("9090 " + text);
            return null;
        }
        String op = str(msg, "op");
        String name = msg.has("service") ? str(msg, "service") : str(msg, "topic");
        JsonElement body = msg.has("args") ? msg.get("args") : msg.get("msg");
        print("9090 " + op + " " + name + (body == null ? "" : " " + body));
        // Only call_service gets an answer. Subscribe, advertise, publish and the other ops are
        // just printed, so a subscriber never receives any publish messages, unlike rosbridge,
        // which forwards each message on a subscribed topic to its subscribers.
        if (!"call_service".equals(op)) return null;

        JsonObject args = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("op", "service_response");
        reply.addProperty("service", name);
        if (msg.has("id")) reply.add("id", msg.get("id"));
        // result is true for every service name, known or not, and values default to
        // {"success":true}. Rosbridge itself reports a failed or unavailable service call with
        // result false.
        reply.addProperty("result", true);
        reply.add("values", serviceValues(name, args));
        return reply.toString();
    }

    private JsonObject serviceValues(String service, JsonObject args) {
        JsonObject v = new JsonObject();
        v.addProperty("success", true);
        if (service.endsWith("/set_target_color")) {
            JsonElement data = args.get("data");
            if (data != null && data.isJsonObject()) {
                JsonObject d = data.getAsJsonObject();
                targetX = num(d, "x", -1);
                targetY = num(d, "y", -1);
            }
        } else if (service.endsWith("/get_target_color")) {
            double x = targetX, y = targetY;
            if (x < 0 || x > 1 || y < 0 || y > 1) {
                v.addProperty("success", false);
                v.addProperty("message", "");
            } else {
                v.addProperty("message", colourAt(x, y));
            }
        } else if (service.endsWith("/get_all_color_name")) {
            JsonArray names = new JsonArray();
            synchronized (ranges) { ranges.keySet().forEach(names::add); }
            v.add("color_names", names);
        } else if (service.endsWith("/get_range")) {
            String colour = args.has("color_name") ? str(args, "color_name") : currentColour;
            synchronized (ranges) {
                int[][] r = ranges.get(colour);
                if (r == null) {
                    v.addProperty("success", false);
                    v.addProperty("message", "unknown colour " + colour);
                } else {
                    currentColour = colour;
                    v.add("min", ints(r[0]));
                    v.add("max", ints(r[1]));
                }
            }
        } else if (service.endsWith("/change_range")) {
            int[] min = triple(args.get("min")), max = triple(args.get("max"));
            if (min == null || max == null) {
                v.addProperty("success", false);
                v.addProperty("message", "min and max must be [L,A,B]");
            } else synchronized (ranges) {
                if (args.has("color_name")) currentColour = str(args, "color_name");
                pendingRange = new int[][]{min, max};
                ranges.put(currentColour, pendingRange);
            }
        } else if (service.endsWith("/stash_range")) {
            synchronized (ranges) {
                if (args.has("color_name")) currentColour = str(args, "color_name");
                if (pendingRange != null) ranges.put(currentColour, pendingRange);
            }
        }
        return v; // save_to_disk and every other service: {"success":true}
    }

    // ---------------------------------------------------------------- picture and video 8080

    /** The picture: red, green, blue and yellow quadrants, with the topic's name at top left. */
    private static BufferedImage picture(String topic) {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color[] fields = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < 4; i++) {
            g.setColor(fields[i]);
            g.fillRect((i % 2) * WIDTH / 2, (i / 2) * HEIGHT / 2, WIDTH / 2, HEIGHT / 2);
        }
        if (!topic.isEmpty()) {
            try {
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
                g.drawString(topic, 8, 20);
            } catch (Throwable noFonts) {
                // a machine without fonts still gets the coloured fields
            }
        }
        g.dispose();
        return img;
    }

    /** "r,g,b" of the picture last served (fractions 0..1 of width and height). */
    private String colourAt(double x, double y) {
        BufferedImage img = picture(lastTopic);
        int rgb = img.getRGB(Math.min((int) (x * WIDTH), WIDTH - 1), Math.min((int) (y * HEIGHT), HEIGHT - 1));
        return ((rgb >> 16) & 255) + "," + ((rgb >> 8) & 255) + "," + (rgb & 255);
    }

    private byte[] jpeg(String topic) {
        return jpegs.computeIfAbsent(topic, t -> {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(picture(t), "jpg", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void serveVideo(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String topic = query(ex.getRequestURI().getRawQuery(), "topic");
        print("8080 " + ex.getRequestMethod() + " " + ex.getRequestURI());
        try (ex) {
            if (!path.equals("/stream") && !path.equals("/snapshot")) {
                // Any path but /stream and /snapshot gets 404 here, including "/", where
                // web_video_server serves a page listing the available topics.
                ex.sendResponseHeaders(404, -1);
                return;
            }
            lastTopic = topic;
            // Every topic gets the same drawn quadrants, with only the label differing. The stream
            // below repeats that one cached frame every 200 ms, whereas a ROS video server sends
            // the images actually published on the topic.
            byte[] frame = jpeg(topic);
            if (path.equals("/snapshot")) {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, frame.length);
                ex.getResponseBody().write(frame);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            String head = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n";
            while (running) { // ends with an IOException once the client goes away
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException clientGone) {
            // nothing to do
        }
    }

    // ---------------------------------------------------------------- JSON-RPC 9030

    private void serveRpc(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject reply = new JsonObject();
            reply.addProperty("jsonrpc", "2.0");
            JsonObject req;
            try {
                req = JsonParser.parseString(body).getAsJsonObject();
            } catch (Exception e) {
                print("9030 " + body);
                reply.add("id", JsonNull.INSTANCE);
                JsonObject err = new JsonObject();
                err.addProperty("code", -32700);
                err.addProperty("message", "Parse error");
                reply.add("error", err);
                send(ex, reply);
                return;
            }
            String method = str(req, "method");
            JsonElement params = req.get("params");
            print("9030 " + method + " " + params);
            JsonArray result = new JsonArray();
            result.add(true);
            if ("SetLLMKey".equals(method)) llmKey = firstParam(params);
            else if ("SetVLLMKey".equals(method)) vllmKey = firstParam(params);
            if ("GetAPIKey".equals(method)) {
                JsonObject keys = keys();
                keys.addProperty("language", language);
                result.add(keys);
            } else {
                result.add(true);
            }
            result.add(method);
            // A request without an id still gets a reply here, with a null id, although JSON-RPC
            // 2.0 sends no response to such a notification.
            reply.add("id", req.has("id") ? req.get("id") : JsonNull.INSTANCE);
            reply.add("result", result);
            send(ex, reply);
        }
    }

    private static void send(HttpExchange ex, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String firstParam(JsonElement params) {
        JsonElement p = null;
        if (params != null && params.isJsonArray() && params.getAsJsonArray().size() > 0) p = params.getAsJsonArray().get(0);
        else if (params != null && params.isJsonObject() && params.getAsJsonObject().size() > 0)
            p = params.getAsJsonObject().entrySet().iterator().next().getValue();
        else if (params != null && params.isJsonPrimitive()) p = params;
        return p == null || p.isJsonNull() ? "" : p.isJsonPrimitive() ? p.getAsString() : p.toString();
    }

    private JsonObject keys() {
        JsonObject k = new JsonObject();
        k.addProperty("llm_key", llmKey);
        k.addProperty("vllm_key", vllmKey);
        return k;
    }

    // ---------------------------------------------------------------- TCP 9026 / 9027, UDP 9027

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        pool.execute(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    clients.add(s);
                    pool.execute(() -> readObjects(s, port));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return server;
    }

    /** Reads text, cutting it into complete {...} objects however it is split into packets. */
    private void readObjects(Socket s, int port) {
        StringBuilder pending = new StringBuilder();
        byte[] buf = new byte[4096];
        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                pending.append(new String(buf, 0, n, StandardCharsets.UTF_8)); // ASCII JSON in practice
                int end;
                while ((end = objectEnd(pending)) > 0) {
                    String text = pending.substring(0, end).trim();
                    pending.delete(0, end);
                    print(port + " " + text);
                    if (port == 9027) {
                        String answer = keyAnswer(text);
                        if (answer != null) {
                            out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                            out.flush();
                        }
                    }
                }
            }
            if (pending.toString().trim().length() > 0) print(port + " " + pending.toString().trim());
        } catch (IOException ignored) {
        } finally {
            clients.remove(s);
        }
    }

    /** Index just past the first complete top-level {...} in b, or -1 if none is complete yet. */
    private static int objectEnd(CharSequence b) {
        int depth = 0;
        boolean inString = false, escaped = false;
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"') inString = true;
            else if (c == '{') depth++;
            else if (c == '}' && depth > 0 && --depth == 0) return i + 1;
        }
        return -1;
    }

    private String keyAnswer(String text) {
        JsonObject o;
        try {
            o = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
        if (o.has("llm_key")) llmKey = str(o, "llm_key");
        if (o.has("vllm_key")) vllmKey = str(o, "vllm_key");
        return o.size() == 0 || o.has("llm_key") || o.has("vllm_key") ? keys().toString() : null;
    }

    private void discoveryLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                print("udp 9027 " + new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                byte[] id = deviceId.getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(id, id.length, p.getSocketAddress()));
            } catch (IOException closed) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static double num(JsonObject o, String key, double fallback) {
        try {
            return o.get(key).getAsDouble();
        } catch (Exception e) {
            return fallback;
        }
    }

    private static int[] triple(JsonElement e) {
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() != 3) return null;
        int[] t = new int[3];
        try {
            for (int i = 0; i < 3; i++) t[i] = e.getAsJsonArray().get(i).getAsInt();
        } catch (Exception bad) {
            return null;
        }
        return t;
    }

    private static JsonArray ints(int[] values) {
        JsonArray a = new JsonArray();
        for (int v : values) a.add(v);
        return a;
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery == null) return "";
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (k.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }
}
