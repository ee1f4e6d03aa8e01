package com.zalrebex.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The logs users upload: POST /logs/{number}/{file} stores the file, GET gives it back. */
class LogsApi {
    static void register(ReplacementServer server) {
        Map<String, byte[]> logs = new ConcurrentHashMap<>();
        server.handle("/logs/", request -> {
            String name = request.rest("/logs/");
            if ("POST".equals(request.exchange.getRequestMethod())) {
                logs.put(name, request.body);
                ReplacementServer.result(request, true, null, null);
            } else if (logs.containsKey(name)) {
                ReplacementServer.send(request.exchange, 200, "text/plain", logs.get(name));
            } else {
                ReplacementServer.send(request.exchange, 404, "text/plain", "no such log".getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
