// Replacement server: the numbers each user blocked (query "number": the user; "numbers": comma-separated).
package com.zalrebex.stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class BlockApi {

    private final Map<String, Set<String>> blocked = new HashMap<>();

    static BlockApi register(ReplacementServer server) {
        BlockApi api = new BlockApi();
        server.handle("/block", request -> api.change(request, true));
        server.handle("/unblock", request -> api.change(request, false));
        return api;
    }

    public synchronized Set<String> blocked(String user) {
        return new TreeSet<>(blocked.getOrDefault(user, Set.of()));
    }

    private synchronized void change(ReplacementServer.Request request, boolean block) throws IOException {
        String user = request.param("number");
        String numbers = request.param("numbers");
        if (user == null || user.isEmpty() || numbers == null) {
            ReplacementServer.result(request, false, "VALIDATION_ERROR", null);
            return;
        }
        Set<String> set = blocked.computeIfAbsent(user, key -> new TreeSet<>());
        if (block) {
            set.addAll(Arrays.asList(numbers.split(",")));
        } else {
            set.removeAll(Arrays.asList(numbers.split(",")));
        }
        ReplacementServer.result(request, true, "OK", set);
    }
}
