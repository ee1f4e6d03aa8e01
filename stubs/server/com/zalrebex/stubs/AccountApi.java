// Replacement server, account area: the join-notification setting, user status, sent messages,
// the virtual-number token and the page it opens, and balances (0 unless a test sets one with setBalance).
package com.zalrebex.stubs;

import static com.zalrebex.stubs.ReplacementServer.result;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountApi {
    public final Map<String, Boolean> joinSettings = new ConcurrentHashMap<>();
    /** The user status: whether quick chat is on. */
    public final Map<String, Boolean> quickChat = new ConcurrentHashMap<>();
    /** Sent messages: from, to, isGroup, type ("contact" or "document") and its fields. */
    public final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    /** Billing: only tests set a balance, the app has no call for it. */
    public void setBalance(String number, double balance) {
        balances.put(number, balance);
    }

    static AccountApi register(ReplacementServer server) {
        AccountApi api = new AccountApi();
        server.handle("/settings/join", request -> {
            String number = ReplacementServer.user(request);
            if (number == null) return;
            api.joinSettings.put(number, Boolean.parseBoolean(request.param("value")));
            result(request, true, "OK", null);
        });
        server.handle("/status", request -> {
            String number = ReplacementServer.user(request);
            if (number == null) return;
            api.quickChat.put(number, Boolean.parseBoolean(request.param("quickChat")));
            result(request, true, "OK", null);
        });
        server.handle("/messages/", request -> {
            String number = ReplacementServer.user(request);
            if (number == null) return;
            Map<String, Object> message = new HashMap<>(request.query);
            message.remove("number");
            message.put("from", number);
            message.put("type", request.rest("/messages/"));
            if (request.body.length > 0) message.put("data", request.body);
            api.messages.add(message);
            result(request, true, "OK", null);
        });
        server.handle("/virtual-number/token", request -> {
            String number = ReplacementServer.user(request);
            if (number == null) return;
            result(request, true, "OK", api.tokens.computeIfAbsent(number, key -> UUID.randomUUID().toString()));
        });
        server.handle("/api/dids/", request -> {
            String[] path = request.rest("/api/dids/").split("/");
            boolean known = path.length == 2 && path[1].equals(api.tokens.get(path[0]));
            String page = known ? "Virtual numbers of +" + path[0] : "Unknown token";
            ReplacementServer.send(request.exchange, known ? 200 : 404, "text/html",
                    ("<html><body><h1>" + page + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.handle("/balance", request -> {
            String number = ReplacementServer.user(request);
            if (number == null) return;
            Map<String, Object> balance = new HashMap<>();
            balance.put("balance", api.balances.getOrDefault(number, 0.0));
            balance.put("currencyCode", "USD");
            result(request, true, "OK", balance);
        });
        return api;
    }
}
