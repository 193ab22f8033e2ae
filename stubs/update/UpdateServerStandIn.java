/*
 * Stand-in for the maker's app-update server, used for runs and tests on this machine.
 * Every GET on 127.0.0.1:<port> answers {"data":{"version":V,"download_url":U}}.
 */
package update;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServerStandIn {
    public static HttpServer start(int port, String version, String url) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("version", version);
        data.addProperty("download_url", url);
        JsonObject root = new JsonObject();
        root.add("data", data);
        byte[] body = root.toString().getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                System.out.println("update " + ex.getRequestMethod() + " " + ex.getRequestURI());
                if (!"GET".equals(ex.getRequestMethod())) { ex.sendResponseHeaders(405, -1); return; }
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
    }
}
