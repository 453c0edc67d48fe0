/*
 * Stand-in for the Telteria auth server (https://auth.telteria.com/v2/<appId>/auth/<op>), the
 * sign-in service that the bundled client (TelteriaAuthManager, TelteriaUserInfoManager, ParseTool)
 * and TelteriaLogin's token check talk to. Registered by StandInServer at "/v2/".
 *
 * It keeps, in memory and per app id, the users (e-mail, phone, password, profile, verification
 * flags, linked third-party identities), the id tokens it issued and the SMS codes it sent.
 * Requests are JSON bodies (POST) or query strings (GET); replies are JSON. An error is answered
 * with HTTP 400/401/404 and {"error":{"code":<int>,"message":"<REASON>: ..."}}, which the
 * client's Httptool turns into onFailed(code, message).
 *
 * Nothing is really sent: each SMS code and e-mail is printed to stdout and kept for
 * lastSmsCode(phone) / lastOobEmail(email). Third-party identities are taken as given (weibo:
 * openId, weixin: code, qq: accessToken), with no call to those services. A custom token is
 * base64url of {"uid":"..."}, taken unsigned.
 *
 * Tests: failNext(op) makes the next request of op answer HTTP 503, as a server briefly down.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TelteriaAuthHandler implements HttpHandler {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    // error codes of the replies
    private static final int MISSING_FIELD = 40001;
    private static final int EMAIL_EXISTS = 40002;
    private static final int PHONE_EXISTS = 40003;
    private static final int INVALID_PASSWORD = 40004;
    private static final int INVALID_SMS_CODE = 40005;
    private static final int INVALID_CUSTOM_TOKEN = 40006;
    private static final int CREDENTIAL_ALREADY_IN_USE = 40007;
    private static final int INVALID_REQUEST = 40008;
    private static final int INVALID_ID_TOKEN = 40101;
    private static final int USER_NOT_FOUND = 40401;
    private static final int UNKNOWN_OPERATION = 40402;
    private static final int UNAVAILABLE = 50301;

    private static final Map<String, App> s_apps = new HashMap<>();
    private static final Map<String, String> s_lastSmsCode = new HashMap<>();
    private static final Map<String, String> s_lastOobEmail = new HashMap<>();
    private static final Set<String> s_failNext = ConcurrentHashMap.newKeySet();

    /** The next request of op (e.g. "verifyIdToken") answers HTTP 503. */
    public static void failNext(String op) {
        s_failNext.add(op);
    }

    /** The last SMS code "sent" to phone, or null. */
    public static synchronized String lastSmsCode(String phone) {
        return s_lastSmsCode.get(phone);
    }

    /** The text of the last e-mail "sent" to email, or null. */
    public static synchronized String lastOobEmail(String email) {
        return s_lastOobEmail.get(email);
    }

    /** The user id an id token of appId stands for, or null when the token is unknown or revoked. */
    static synchronized String userOfIdToken(String appId, String idToken) {
        App app = s_apps.get(appId);
        String localId = app == null ? null : app.tokens.get(idToken);
        return localId != null && app.users.containsKey(localId) ? localId : null;
    }

    private static class User {
        String localId;
        String email;
        String phone;
        String password;
        String displayName;
        String photoUrl;
        boolean emailVerified;
        boolean phoneVerified;
        /** Provider the account was made with; null for anonymous and custom-token accounts. */
        String primary;
        boolean custom;
        /** providerId -> federated id */
        final Map<String, String> federated = new LinkedHashMap<>();

        List<String> providers() {
            List<String> list = new ArrayList<>();
            if (password != null && (email != null || phone != null)) {
                list.add("password");
            }
            list.addAll(federated.keySet());
            return list;
        }

        String providerId() {
            List<String> list = providers();
            if (list.contains(primary)) {
                return primary;
            }
            if (!list.isEmpty()) {
                return list.get(0);
            }
            return custom ? "custom" : "anonymous";
        }
    }

    private static class App {
        final Map<String, User> users = new LinkedHashMap<>();
        /** idToken -> localId */
        final Map<String, String> tokens = new HashMap<>();
        /** type + ":" + phone -> code */
        final Map<String, String> smsCodes = new HashMap<>();
    }

    private static class AuthError extends Exception {
        final int status;
        final int code;

        AuthError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        ObjectNode reply;
        try {
            // /v2/<appId>/auth/<op>
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length != 5 || !"auth".equals(parts[3]) || parts[2].isEmpty()) {
                throw new AuthError(404, UNKNOWN_OPERATION, "UNKNOWN_OPERATION: " + exchange.getRequestURI().getPath());
            }
            if (s_failNext.remove(parts[4])) {
                throw new AuthError(503, UNAVAILABLE, "UNAVAILABLE: " + parts[4]);
            }
            Map<String, String> params = new HashMap<>();
            BackendHandler.parseForm(exchange.getRequestURI().getRawQuery(), params);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                Map<?, ?> map;
                try {
                    map = JSON.readValue(body, Map.class);
                } catch (IOException e) {
                    throw new AuthError(400, INVALID_REQUEST, "INVALID_JSON: " + e.getMessage());
                }
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (e.getValue() != null) {
                        params.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    }
                }
            } else {
                BackendHandler.parseForm(body, params);
            }
            synchronized (TelteriaAuthHandler.class) {
                App app = s_apps.computeIfAbsent(parts[2], k -> new App());
                reply = dispatch(app, parts[4], params);
            }
        } catch (AuthError e) {
            status = e.status;
            reply = JSON.createObjectNode();
            ObjectNode error = reply.putObject("error");
            error.put("code", e.code);
            error.put("message", e.getMessage());
        }
        byte[] bytes = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static ObjectNode dispatch(App app, String op, Map<String, String> p) throws AuthError {
        switch (op) {
            case "signupNewUser":
                return signupNewUser(app, p);
            case "verifyPassword":
                return verifyPassword(app, p);
            case "credential":
                return credential(app, p);
            case "verifyCustomToken":
                return verifyCustomToken(app, p);
            case "getAccountInfo": {
                ObjectNode reply = JSON.createObjectNode();
                reply.putArray("users").add(userJson(userOfToken(app, p)));
                return reply;
            }
            case "setAccountInfo":
                return setAccountInfo(app, p);
            case "deleteAccount": {
                User user = userOfToken(app, p);
                app.users.remove(user.localId);
                app.tokens.values().removeIf(user.localId::equals);
                return JSON.createObjectNode().put("localId", user.localId);
            }
            case "getProvider": {
                String email = required(p, "email");
                ObjectNode reply = JSON.createObjectNode();
                ArrayNode all = reply.putArray("allProviders");
                User user = findByEmail(app, email);
                if (user != null) {
                    user.providers().forEach(all::add);
                }
                return reply;
            }
            case "getOobConfirmationCode":
                return getOobConfirmationCode(app, p);
            case "sendSmsCode":
                return sendSmsCode(app, p);
            case "resetPhonePassword":
                return resetPhonePassword(app, p);
            case "verifyPhone": {
                String phone = required(p, "phoneNumber");
                checkSmsCode(app, "PHONE_VERIFY", phone, required(p, "smsCode"));
                findByPhoneOrFail(app, phone).phoneVerified = true;
                return JSON.createObjectNode().put("phoneNumber", phone);
            }
            case "verifyIdToken": {
                String localId = p.get("idToken") == null ? null : app.tokens.get(p.get("idToken"));
                ObjectNode reply = JSON.createObjectNode().put("isValid", localId != null);
                if (localId != null) {
                    reply.put("localId", localId);
                }
                return reply;
            }
            default:
                throw new AuthError(404, UNKNOWN_OPERATION, "UNKNOWN_OPERATION: " + op);
        }
    }

    /** E-mail or phone with a password, or neither: an anonymous account. */
    private static ObjectNode signupNewUser(App app, Map<String, String> p) throws AuthError {
        String email = p.get("email");
        String phone = p.get("phoneNumber");
        User user = new User();
        if (email != null || phone != null) {
            user.password = required(p, "password");
            checkFree(app, null, email, phone);
            user.email = email;
            user.phone = phone;
            user.primary = "password";
        }
        return signedIn(app, addUser(app, user));
    }

    private static ObjectNode verifyPassword(App app, Map<String, String> p) throws AuthError {
        String password = required(p, "password");
        String email = p.get("email");
        String phone = p.get("phoneNumber");
        User user;
        if (email != null) {
            user = findByEmail(app, email);
        } else if (phone != null) {
            user = findByPhone(app, phone);
        } else {
            throw new AuthError(400, MISSING_FIELD, "MISSING_EMAIL: an email or phoneNumber is required");
        }
        if (user == null) {
            throw new AuthError(404, USER_NOT_FOUND, "USER_NOT_FOUND: no account for " + (email != null ? email : phone));
        }
        if (!password.equals(user.password)) {
            throw new AuthError(400, INVALID_PASSWORD, "INVALID_PASSWORD: the password is wrong");
        }
        return signedIn(app, user);
    }

    /** Third-party sign-in (authType "login") or linking to the idToken's account ("link"). */
    private static ObjectNode credential(App app, Map<String, String> p) throws AuthError {
        String providerId = required(p, "providerId");
        String federatedId;
        switch (providerId) {
            case "weibo":
                required(p, "accessToken");
                federatedId = required(p, "openId");
                break;
            case "weixin":
                federatedId = required(p, "code");
                break;
            case "qq":
                federatedId = required(p, "accessToken");
                break;
            default:
                throw new AuthError(400, INVALID_REQUEST, "INVALID_PROVIDER_ID: " + providerId);
        }
        User owner = null;
        for (User u : app.users.values()) {
            if (federatedId.equals(u.federated.get(providerId))) {
                owner = u;
            }
        }
        if ("link".equals(p.get("authType"))) {
            User user = userOfToken(app, p);
            if (owner != null && owner != user) {
                throw new AuthError(400, CREDENTIAL_ALREADY_IN_USE, "CREDENTIAL_ALREADY_IN_USE: this " + providerId + " account belongs to another user");
            }
            user.federated.put(providerId, federatedId);
            return signedIn(app, user);
        }
        if (owner == null) {
            owner = new User();
            owner.primary = providerId;
            owner.federated.put(providerId, federatedId);
            addUser(app, owner);
        }
        return signedIn(app, owner);
    }

    private static ObjectNode verifyCustomToken(App app, Map<String, String> p) throws AuthError {
        String token = required(p, "token");
        String uid;
        try {
            Map<?, ?> claims = JSON.readValue(Base64.getUrlDecoder().decode(token), Map.class);
            uid = (String) claims.get("uid");
        } catch (IllegalArgumentException | IOException | ClassCastException e) {
            uid = null;
        }
        if (uid == null || uid.isEmpty()) {
            throw new AuthError(400, INVALID_CUSTOM_TOKEN, "INVALID_CUSTOM_TOKEN: not base64url of {\"uid\":...}");
        }
        User user = app.users.get(uid);
        if (user == null) {
            user = new User();
            user.localId = uid;
            user.custom = true;
            app.users.put(uid, user);
        }
        return signedIn(app, user);
    }

    /** Profile, e-mail, phone and password changes, links of a password and unlinks. */
    private static ObjectNode setAccountInfo(App app, Map<String, String> p) throws AuthError {
        User user = userOfToken(app, p);
        String email = p.get("email");
        String phone = p.get("phoneNumber");
        checkFree(app, user, email, phone);
        if (p.containsKey("password")) {
            user.password = required(p, "password");
        }
        if (email != null && !email.equals(user.email)) {
            user.email = email;
            user.emailVerified = false;
        }
        if (phone != null && !phone.equals(user.phone)) {
            user.phone = phone;
            user.phoneVerified = false;
        }
        if (p.containsKey("displayName")) {
            user.displayName = p.get("displayName");
        }
        if (p.containsKey("photoUrl")) {
            user.photoUrl = p.get("photoUrl");
        }
        String deleteProvider = p.get("deleteProvider");
        if (deleteProvider != null) {
            // sent as the text of a list, e.g. "[weixin, qq]"
            for (String provider : deleteProvider.replace("[", "").replace("]", "").split(",")) {
                provider = provider.trim();
                if ("password".equals(provider)) {
                    user.password = null;
                } else {
                    user.federated.remove(provider);
                }
            }
        }
        return signedIn(app, user);
    }

    private static ObjectNode getOobConfirmationCode(App app, Map<String, String> p) throws AuthError {
        String requestType = required(p, "requestType");
        User user;
        String subject;
        if ("RESET_PASSWORD".equals(requestType)) {
            String email = required(p, "email");
            user = findByEmail(app, email);
            if (user == null) {
                throw new AuthError(404, USER_NOT_FOUND, "EMAIL_NOT_FOUND: no account for " + email);
            }
            subject = "Reset your password";
        } else if ("VERIFY_EMAIL".equals(requestType)) {
            user = userOfToken(app, p);
            if (user.email == null) {
                throw new AuthError(400, MISSING_FIELD, "MISSING_EMAIL: the account has no email");
            }
            subject = "Verify your email";
        } else {
            throw new AuthError(400, INVALID_REQUEST, "INVALID_REQUEST_TYPE: " + requestType);
        }
        String mail = "To: " + user.email + "\nSubject: " + subject + "\n\nCode: " + randomToken(12) + "\n";
        s_lastOobEmail.put(user.email, mail);
        System.out.println("[telteria stand-in] e-mail sent:\n" + mail);
        return JSON.createObjectNode().put("email", user.email);
    }

    private static ObjectNode sendSmsCode(App app, Map<String, String> p) throws AuthError {
        String phone = required(p, "phoneNumber");
        String type = required(p, "type");
        if (!"PASSWORD_RESET".equals(type) && !"PHONE_VERIFY".equals(type)) {
            throw new AuthError(400, INVALID_REQUEST, "INVALID_REQUEST_TYPE: " + type);
        }
        findByPhoneOrFail(app, phone);
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        app.smsCodes.put(type + ":" + phone, code);
        s_lastSmsCode.put(phone, code);
        System.out.println("[telteria stand-in] SMS to " + phone + " (" + type + "): " + code);
        return JSON.createObjectNode().put("phoneNumber", phone);
    }

    /** The phone may be left out: the reset code alone then names it. */
    private static ObjectNode resetPhonePassword(App app, Map<String, String> p) throws AuthError {
        String smsCode = required(p, "smsCode");
        String password = required(p, "password");
        String phone = p.get("phoneNumber");
        if (phone == null) {
            for (Map.Entry<String, String> e : app.smsCodes.entrySet()) {
                if (e.getKey().startsWith("PASSWORD_RESET:") && e.getValue().equals(smsCode)) {
                    phone = e.getKey().substring("PASSWORD_RESET:".length());
                }
            }
            if (phone == null) {
                throw new AuthError(400, INVALID_SMS_CODE, "INVALID_SMS_CODE: the code is wrong or used");
            }
        }
        checkSmsCode(app, "PASSWORD_RESET", phone, smsCode);
        findByPhoneOrFail(app, phone).password = password;
        return JSON.createObjectNode().put("phoneNumber", phone);
    }

    private static void checkSmsCode(App app, String type, String phone, String smsCode) throws AuthError {
        if (!smsCode.equals(app.smsCodes.get(type + ":" + phone))) {
            throw new AuthError(400, INVALID_SMS_CODE, "INVALID_SMS_CODE: the code is wrong or used");
        }
        app.smsCodes.remove(type + ":" + phone);
    }

    /** Fails when email or phone belongs to an account other than self. */
    private static void checkFree(App app, User self, String email, String phone) throws AuthError {
        User other = email == null ? null : findByEmail(app, email);
        if (other != null && other != self) {
            throw new AuthError(400, EMAIL_EXISTS, "EMAIL_EXISTS: " + email + " is used by another account");
        }
        other = phone == null ? null : findByPhone(app, phone);
        if (other != null && other != self) {
            throw new AuthError(400, PHONE_EXISTS, "PHONE_NUMBER_EXISTS: " + phone + " is used by another account");
        }
    }

    private static User addUser(App app, User user) {
        user.localId = UUID.randomUUID().toString().replace("-", "");
        app.users.put(user.localId, user);
        return user;
    }

    /** Issues a new id token for user; earlier ones stay valid until the account is deleted. */
    private static ObjectNode signedIn(App app, User user) {
        String idToken = randomToken(32);
        app.tokens.put(idToken, user.localId);
        ObjectNode reply = JSON.createObjectNode();
        reply.put("localId", user.localId);
        reply.put("idToken", idToken);
        if (user.email != null) {
            reply.put("email", user.email);
        }
        return reply;
    }

    private static User userOfToken(App app, Map<String, String> p) throws AuthError {
        String idToken = required(p, "idToken");
        String localId = app.tokens.get(idToken);
        User user = localId == null ? null : app.users.get(localId);
        if (user == null) {
            throw new AuthError(401, INVALID_ID_TOKEN, "INVALID_ID_TOKEN: the token is unknown or its account deleted");
        }
        return user;
    }

    private static User findByEmail(App app, String email) {
        for (User u : app.users.values()) {
            if (email.equalsIgnoreCase(u.email == null ? "" : u.email)) {
                return u;
            }
        }
        return null;
    }

    private static User findByPhone(App app, String phone) {
        for (User u : app.users.values()) {
            if (phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private static User findByPhoneOrFail(App app, String phone) throws AuthError {
        User user = findByPhone(app, phone);
        if (user == null) {
            throw new AuthError(404, USER_NOT_FOUND, "PHONE_NUMBER_NOT_FOUND: no account for " + phone);
        }
        return user;
    }

    /** users[0] of getAccountInfo, in the fields ParseTool reads; absent values are left out. */
    private static ObjectNode userJson(User u) {
        ObjectNode json = JSON.createObjectNode();
        json.put("localId", u.localId);
        putIfSet(json, "email", u.email);
        putIfSet(json, "phoneNumber", u.phone);
        putIfSet(json, "displayName", u.displayName);
        putIfSet(json, "photoUrl", u.photoUrl);
        json.put("providerId", u.providerId());
        json.put("emailVerified", u.emailVerified);
        json.put("phoneNumberVerified", u.phoneVerified);
        ArrayNode infos = json.putArray("providerUserInfo");
        for (String provider : u.providers()) {
            ObjectNode info = infos.addObject();
            info.put("providerId", provider);
            if ("password".equals(provider)) {
                info.put("federatedId", u.email != null ? u.email : u.phone);
                putIfSet(info, "email", u.email);
                putIfSet(info, "phone", u.phone);
            } else {
                info.put("federatedId", u.federated.get(provider));
            }
        }
        return json;
    }

    private static void putIfSet(ObjectNode json, String key, String value) {
        if (value != null && !value.isEmpty()) {
            json.put(key, value);
        }
    }

    private static String required(Map<String, String> p, String key) throws AuthError {
        String value = p.get(key);
        if (value == null || value.isEmpty()) {
            throw new AuthError(400, MISSING_FIELD, "MISSING_" + key.toUpperCase() + ": " + key + " is required");
        }
        return value;
    }

    private static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
