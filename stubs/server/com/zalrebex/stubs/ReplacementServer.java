// Replacement for the app's backend server, which is not available here: a small HTTP server on
// this machine (loopback only) that keeps real state in memory. Each area of the app's server calls
// registers its handlers from its own file in this folder.
package com.zalrebex.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ReplacementServer {

    /** One request, as a handler sees it. */
    public static class Request {
        public final HttpExchange exchange;
        public final Map<String, String> query = new HashMap<>();
        public final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
        }

        public String param(String name) {
            return query.get(name);
        }

        /** The path after the handler's own prefix, e.g. "abc" for /files/abc under "/files/". */
        public String rest(String prefix) {
            return exchange.getRequestURI().getPath().substring(prefix.length());
        }

        public <T> T json(Class<T> type) {
            return GSON.fromJson(new String(body, StandardCharsets.UTF_8), type);
        }
    }

    public interface Handler {
        void handle(Request request) throws IOException;
    }

    public static final Gson GSON = new Gson();

    private final HttpServer server;
    public final ServicesApi services;
    public final AccountApi account;
    public final FilesApi files;
    public final BlockApi block;
    public final RegistrationApi registration;

    /** port 0 takes a free port. */
    public ReplacementServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // The areas: each adds its calls here.
        services = ServicesApi.register(this);
        account = AccountApi.register(this);
        files = FilesApi.register(this);
        ProfilesApi.register(this);
        block = BlockApi.register(this);
        registration = RegistrationApi.register(this);
    }

    public void handle(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(new Request(exchange));
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** The app's answer format: {"isOk": ..., "message": ..., "body": ...}. */
    public static void result(Request request, boolean isOk, String message, Object body) throws IOException {
        Map<String, Object> result = new HashMap<>();
        result.put("isOk", isOk);
        result.put("message", message);
        result.put("body", body);
        send(request.exchange, 200, "application/json", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
    }

    /** The calling user's registered number (query "number"); answers VALIDATION_ERROR and gives null when it is missing. */
    public static String user(Request request) throws IOException {
        String number = request.param("number");
        if (number == null || number.isEmpty()) {
            result(request, false, "VALIDATION_ERROR", null);
            return null;
        }
        return number;
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public ReplacementServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

}
