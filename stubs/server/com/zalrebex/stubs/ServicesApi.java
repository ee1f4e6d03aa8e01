// Replacement server, services area: the services users join by invite (seeded from services.json
// beside this file) and who joined what.
package com.zalrebex.stubs;

import static com.zalrebex.stubs.ReplacementServer.result;

import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesApi {
    /** Each service: serviceId, inviteId, label, description, nickname. */
    private final List<Map<String, String>> services;
    /** The registered number to the serviceIds it joined, in joining order. */
    private final Map<String, List<String>> joined = new ConcurrentHashMap<>();

    private ServicesApi() throws java.io.IOException {
        try (Reader in = new InputStreamReader(ServicesApi.class.getResourceAsStream("services.json"), StandardCharsets.UTF_8)) {
            services = ReplacementServer.GSON.fromJson(in, new TypeToken<List<Map<String, String>>>() { }.getType());
        }
    }

    static ServicesApi register(ReplacementServer server) throws java.io.IOException {
        ServicesApi api = new ServicesApi();
        server.handle("/services/joined", request -> {
            String number = ReplacementServer.user(request);
            if (number == null) return;
            List<Map<String, String>> list = new ArrayList<>();
            for (String id : api.joined.getOrDefault(number, List.of())) {
                list.add(api.shown(api.find("serviceId", id)));
            }
            result(request, true, list.isEmpty() ? "SERVICES_NOT_EXIST" : "USER_SERVICES", list);
        });
        server.handle("/services/invite", request -> {
            if (ReplacementServer.user(request) == null) return;
            Map<String, String> service = api.find("inviteId", request.param("token"));
            result(request, true, service == null ? "CUSTOMER_NOT_FOUND" : "SERVICE", api.shown(service));
        });
        server.handle("/services/join", request -> {
            String number = ReplacementServer.user(request);
            if (number == null) return;
            Map<String, String> service = api.find("serviceId", request.param("inviteId"));
            if (service == null) {
                result(request, true, "INVITATION_NOT_EXIST", null);
                return;
            }
            List<String> list = api.joined.computeIfAbsent(number, key -> new CopyOnWriteArrayList<>());
            boolean added = ((CopyOnWriteArrayList<String>) list).addIfAbsent(service.get("serviceId"));
            result(request, true, added ? "JOINED" : "ALREADY_JOINED", added ? api.shown(service) : null);
        });
        return api;
    }

    private Map<String, String> find(String key, String value) {
        for (Map<String, String> service : services) {
            if (service.get(key).equals(value)) return service;
        }
        return null;
    }

    /** A service as users see it: without its invite id. */
    private Map<String, String> shown(Map<String, String> service) {
        if (service == null) return null;
        Map<String, String> shown = new HashMap<>(service);
        shown.remove("inviteId");
        return shown;
    }
}
