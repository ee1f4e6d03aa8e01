// Part of the replacement server: the users' profiles (name, picture key, picture state), put by
// the user's own device (PUT /profiles/NUMBER) and read by anyone.
package com.zalrebex.stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ProfilesApi {
    static void register(ReplacementServer server) {
        Map<String, Map<?, ?>> profiles = new ConcurrentHashMap<>();
        server.handle("/profiles/", request -> {
            String number = request.rest("/profiles/");
            if (request.exchange.getRequestMethod().equals("PUT")) {
                profiles.put(number, request.json(Map.class));
                ReplacementServer.result(request, true, "", null);
                return;
            }
            Map<?, ?> profile = profiles.get(number);
            ReplacementServer.result(request, profile != null, profile != null ? "" : "PROFILE_NOT_FOUND", profile);
        });
    }
}
