// Part of the replacement server: files, put by any device (PUT /files/KEY) and read whole or in
// byte ranges (HEAD gives the size).
package com.zalrebex.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilesApi {
    /** The ranges served, oldest first, as "KEY bytes=FROM-TO". */
    public final List<String> rangesServed = new CopyOnWriteArrayList<>();

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static FilesApi register(ReplacementServer server) {
        FilesApi api = new FilesApi();
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        server.handle("/files/", request -> {
            String key = request.rest("/files/");
            String method = request.exchange.getRequestMethod();
            if (method.equals("PUT")) {
                files.put(key, request.body);
                ReplacementServer.result(request, true, "", null);
                return;
            }
            byte[] file = files.get(key);
            if (file == null) {
                ReplacementServer.send(request.exchange, 404, "text/plain", "FILE_NOT_FOUND".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (method.equals("HEAD")) {
                request.exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length));
                request.exchange.sendResponseHeaders(200, -1);
                return;
            }
            String range = request.exchange.getRequestHeaders().getFirst("Range");
            if (range == null) {
                ReplacementServer.send(request.exchange, 200, "application/octet-stream", file);
                return;
            }
            Matcher matcher = RANGE.matcher(range);
            if (!matcher.matches() || Long.parseLong(matcher.group(1)) >= file.length) {
                ReplacementServer.send(request.exchange, 416, "text/plain", new byte[0]);
                return;
            }
            int from = Integer.parseInt(matcher.group(1));
            int to = matcher.group(2).isEmpty() ? file.length - 1 : (int) Math.min(Long.parseLong(matcher.group(2)), file.length - 1);
            api.rangesServed.add(key + " " + range);
            request.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            ReplacementServer.send(request.exchange, 206, "application/octet-stream", Arrays.copyOfRange(file, from, to + 1));
        });
        return api;
    }
}
