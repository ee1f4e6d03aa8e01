// Replacement server, registration area: a plain sign-in stand-in. Signing in with a number or an
// e-mail (with the device's data) makes a 4-digit code and prints it, as no SMS or mail is sent;
// the right code registers the user: a number is its own id, an e-mail gets a new numeric id.
package com.zalrebex.stubs;

import static com.zalrebex.stubs.ReplacementServer.result;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RegistrationApi {
    /** The last code made for each number or e-mail. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The device data each number or e-mail last signed in with. */
    public final Map<String, Map<?, ?>> devices = new ConcurrentHashMap<>();
    /** Registered users: number or e-mail to user id. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong nextId = new AtomicLong(900000000001L);

    private static String identity(ReplacementServer.Request request) {
        String number = request.param("number");
        return number != null && !number.isEmpty() ? number : request.param("email");
    }

    static RegistrationApi register(ReplacementServer server) {
        RegistrationApi api = new RegistrationApi();
        server.handle("/registration/signin", request -> {
            String id = identity(request);
            Map<?, ?> device = request.json(Map.class);
            if (id == null || id.isEmpty() || device == null || device.get("deviceToken") == null) {
                result(request, false, "VALIDATION_ERROR", null);
                return;
            }
            String code = String.format("%04d", api.random.nextInt(10000));
            api.codes.put(id, code);
            api.devices.put(id, device);
            System.out.println("Sign-in code for " + id + ": " + code);
            result(request, true, "OK", Map.of("isNewUser", !api.users.containsKey(id)));
        });
        server.handle("/registration/verify", request -> {
            String id = identity(request);
            String code = request.param("code");
            if (id == null || code == null || !code.equals(api.codes.get(id))) {
                result(request, false, "WRONG_CODE", null);
                return;
            }
            api.codes.remove(id);
            String userId = api.users.computeIfAbsent(id, key -> key.equals(request.param("number")) ? key : String.valueOf(api.nextId.getAndIncrement()));
            String password = request.param("password");
            if (password != null) api.passwords.put(id, password);
            result(request, true, "OK", userId);
        });
        return api;
    }
}
