/*
 * Stand-in for the login server of the social SDK (sessions, users and the sign-in accounts
 * connected to them), the e-mail account service its "BigFish" sign-in goes through, and the
 * skins it hands out. Part of the stand-in server: it keeps the accounts, users, sessions and
 * tokens it makes and checks each request against them.
 */
package com.telvator.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The API, JSON in and out. A user is {"uuid", "username", "displayName", "email", "pictureURL",
 * "thirdPartyId", "state"}: "authenticated" once a sign-in account is connected to it, else
 * "anonymous". A session answer is {"sid", "user"}. The /me paths need the header X-Rave-Session.
 * Errors have a 4xx status and the body {"code": int, "messages": [string]}.
 * <ul>
 * <li>POST /susi/signin {"email", "password"}: {"success": true, "usertoken", "useremail",
 * "username"}, or {"success": false, "email_login": {"msg"}, "pass": {"msg"}}.</li>
 * <li>POST /susi/signup {"email", "password", "newsletter", "birthYear"}: opens the account, named
 * after its e-mail's local part, and answers as /susi/signin; refused for an e-mail that has an
 * account.</li>
 * <li>POST /susi/forgot {"email"}: keeps the request of a password reset mail for the account
 * and answers {"success": true, "useremail"}; refused as /susi/signin for an unknown e-mail.</li>
 * <li>POST /auth/anonymous {"deviceId": string or null}: the device's anonymous user, named
 * "Guest" (a new one for a null or new device ID, or when the device's user has signed in
 * since).</li>
 * <li>POST /auth/uuid {"uuid"}: a session of that user; 404 when there is none.</li>
 * <li>POST /auth/login {"plugin", "token", ...}: a session of the user of that sign-in account,
 * made at its first sign-in. "BigFish" takes a usertoken of /susi/signin; "Facebook" and
 * "Google+" take the plugin's own token with "networkUserId" and "displayName", a token staying
 * with the account it first came with. 401 for a token refused, 400 for another plugin.</li>
 * <li>GET /me: the user. PUT /me {"displayName"}: 440 unless 1 to 32 characters.</li>
 * <li>PUT /me/picture {"picture": base64 image}: the user, whose pictureURL now serves the image
 * at GET /pictures/{uuid}.</li>
 * <li>POST /me/connections {"plugin", "token", ...}: connects the account; 442 when it is
 * connected to another user, 445 when the user has another account of that plugin.</li>
 * <li>GET /me/connections?plugin=: {"connected", "networkUserId"}.</li>
 * <li>GET /users/exists?email=: {"exists", "hasPassword"}.</li>
 * <li>GET /skins/{name}.zip: the files of the skin, zipped.</li>
 * </ul>
 */
public class LoginEndpoints {

    private static final int MAX_DISPLAY_NAME = 32;

    private static class Account {
        String id;
        String email;
        String password;
        String username;
        boolean newsletter;
        String birthYear;
    }

    private static class User {
        String uuid = newId();
        String username;
        String displayName;
        String email;
        String thirdPartyId;
        String pictureURL;
        byte[] picture;
        /** Plugin key to the id of the connected account. */
        final Map<String, String> connections = new HashMap<>();
    }

    /** An error answer. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mUserTokens = new HashMap<>();
    private final Map<String, User> mUsers = new HashMap<>();
    /** "plugin:account id" to the uuid of the user it is connected to. */
    private final Map<String, String> mConnectedUsers = new HashMap<>();
    /** Provider token to the "plugin:account id" it came with first. */
    private final Map<String, String> mProviderTokens = new HashMap<>();
    private final Map<String, String> mDeviceUsers = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    private final Map<String, Map<String, String>> mSkins = new HashMap<>();
    private final List<String> mPasswordResets = new ArrayList<>();

    LoginEndpoints(StandInServer server) {
        HttpHandler api = this::api;
        server.route("/susi/", api);
        server.route("/auth/", api);
        server.route("/me", api);
        server.route("/users/", api);
        server.route("/skins/", this::skin);
        server.route("/pictures/", this::picture);
    }

    /** Opens an e-mail account, as its sign-up would. */
    public synchronized void addAccount(String email, String password, String username) {
        Account account = new Account();
        account.id = newId();
        account.email = email;
        account.password = password;
        account.username = username;
        mAccounts.put(email.toLowerCase(), account);
    }

    /** The e-mails a password reset mail was asked for, in order. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(mPasswordResets);
    }

    /** Adds a file to the skin served at /skins/{skin}.zip. */
    public synchronized void addSkinFile(String skin, String fileName, String content) {
        mSkins.computeIfAbsent(skin, k -> new HashMap<>()).put(fileName, content);
    }

    /** The uuid of the anonymous user of the device, or null. */
    public synchronized String deviceUser(String deviceId) {
        return mDeviceUsers.get(deviceId);
    }

    private void api(HttpExchange exchange) throws IOException {
        String body = StandInServer.readBody(exchange);
        JsonObject answer;
        synchronized (this) {
            try {
                JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                answer = answer(exchange, request);
            } catch (Refusal refusal) {
                JsonObject error = new JsonObject();
                error.addProperty("code", refusal.code);
                JsonArray messages = new JsonArray();
                messages.add(refusal.getMessage());
                error.add("messages", messages);
                StandInServer.send(exchange, refusal.code, error.toString());
                return;
            }
        }
        StandInServer.send(exchange, 200, answer.toString());
    }

    private JsonObject answer(HttpExchange exchange, JsonObject request) throws Refusal {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (call) {
            case "POST /susi/signin":
                return signIn(string(request, "email"), string(request, "password"));
            case "POST /susi/signup":
                return signUp(request);
            case "POST /susi/forgot": {
                String email = string(request, "email");
                Account account = email == null ? null : mAccounts.get(email.toLowerCase());
                if (account == null) {
                    return signIn(email, null);
                }
                mPasswordResets.add(account.email);
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.addProperty("useremail", account.email);
                return answer;
            }
            case "POST /auth/anonymous":
                return session(anonymousUser(string(request, "deviceId")));
            case "POST /auth/uuid": {
                User user = mUsers.get(string(request, "uuid"));
                if (user == null) {
                    throw new Refusal(404, "No user has this uuid");
                }
                return session(user);
            }
            case "POST /auth/login": {
                String connection = connection(request);
                String uuid = mConnectedUsers.get(connection);
                User user = uuid != null ? mUsers.get(uuid) : connect(new User(), connection, request);
                return session(user);
            }
            case "GET /me":
                return json(currentUser(exchange));
            case "PUT /me": {
                User user = currentUser(exchange);
                if (request.has("displayName")) {
                    String displayName = string(request, "displayName");
                    if (displayName == null || displayName.trim().isEmpty() || displayName.length() > MAX_DISPLAY_NAME) {
                        throw new Refusal(440, "displayName must have 1 to " + MAX_DISPLAY_NAME + " characters");
                    }
                    user.displayName = displayName;
                }
                return json(user);
            }
            case "PUT /me/picture": {
                User user = currentUser(exchange);
                user.picture = Base64.getDecoder().decode(string(request, "picture"));
                user.pictureURL = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pictures/" + user.uuid
                        + "?v=" + System.currentTimeMillis();
                return json(user);
            }
            case "POST /me/connections": {
                User user = currentUser(exchange);
                String connection = connection(request);
                String plugin = connection.substring(0, connection.indexOf(':'));
                String owner = mConnectedUsers.get(connection);
                if (owner != null && !owner.equals(user.uuid)) {
                    throw new Refusal(442, "This " + plugin + " account is connected to another user");
                }
                if (owner == null && user.connections.containsKey(plugin)) {
                    throw new Refusal(445, "Another " + plugin + " account is connected to this user");
                }
                return json(connect(user, connection, request));
            }
            case "GET /me/connections": {
                String networkUserId = currentUser(exchange).connections.get(query(exchange, "plugin"));
                JsonObject answer = new JsonObject();
                answer.addProperty("connected", networkUserId != null);
                answer.addProperty("networkUserId", networkUserId);
                return answer;
            }
            case "GET /users/exists": {
                String email = query(exchange, "email");
                Account account = email == null ? null : mAccounts.get(email.toLowerCase());
                JsonObject answer = new JsonObject();
                answer.addProperty("exists", account != null);
                answer.addProperty("hasPassword", account != null && !account.password.isEmpty());
                return answer;
            }
            default:
                throw new Refusal(404, "No such call: " + call);
        }
    }

    private JsonObject signUp(JsonObject request) {
        String email = string(request, "email");
        if (mAccounts.containsKey(email.toLowerCase())) {
            JsonObject answer = new JsonObject();
            answer.addProperty("success", false);
            answer.add("email_login", message("An account already has this email"));
            answer.add("pass", message(""));
            return answer;
        }
        addAccount(email, string(request, "password"), email.substring(0, email.indexOf('@')));
        Account account = mAccounts.get(email.toLowerCase());
        account.newsletter = request.has("newsletter") && request.get("newsletter").getAsBoolean();
        account.birthYear = string(request, "birthYear");
        return signIn(email, account.password);
    }

    private JsonObject signIn(String email, String password) {
        Account account = email == null ? null : mAccounts.get(email.toLowerCase());
        JsonObject answer = new JsonObject();
        if (account == null || !account.password.equals(password)) {
            answer.addProperty("success", false);
            answer.add("email_login", message(account == null ? "No account has this email" : ""));
            answer.add("pass", message(account == null ? "" : "Wrong password"));
            return answer;
        }
        String token = newId();
        mUserTokens.put(token, account);
        answer.addProperty("success", true);
        answer.addProperty("usertoken", token);
        answer.addProperty("useremail", account.email);
        answer.addProperty("username", account.username);
        return answer;
    }

    /**
     * The "plugin:account id" of the sign-in account whose token the request carries.
     */
    private String connection(JsonObject request) throws Refusal {
        String plugin = string(request, "plugin");
        String token = string(request, "token");
        if ("BigFish".equals(plugin)) {
            Account account = mUserTokens.get(token);
            if (account == null) {
                throw new Refusal(401, "The BigFish sign-in is not valid");
            }
            return plugin + ":" + account.id;
        }
        if (!"Facebook".equals(plugin) && !"Google+".equals(plugin)) {
            throw new Refusal(400, "No sign-in with " + plugin);
        }
        String networkUserId = string(request, "networkUserId");
        if (token == null || networkUserId == null) {
            throw new Refusal(401, "The " + plugin + " sign-in is not valid");
        }
        String connection = plugin + ":" + networkUserId;
        String first = mProviderTokens.putIfAbsent(token, connection);
        if (first != null && !first.equals(connection)) {
            throw new Refusal(401, "The " + plugin + " token belongs to another account");
        }
        return connection;
    }

    /**
     * Connects the account to the user (kept, if new); a "BigFish" account gives the user its
     * id, e-mail and name, where the user has none yet.
     */
    private User connect(User user, String connection, JsonObject request) {
        String plugin = connection.substring(0, connection.indexOf(':'));
        String id = connection.substring(plugin.length() + 1);
        Account account = "BigFish".equals(plugin) ? mUserTokens.get(string(request, "token")) : null;
        if (account != null) {
            user.thirdPartyId = account.id;
            user.email = account.email;
            if (user.username == null) {
                user.username = account.username;
            }
        }
        if (user.displayName == null) {
            user.displayName = account != null ? account.username : string(request, "displayName");
        }
        user.connections.put(plugin, id);
        mConnectedUsers.put(connection, user.uuid);
        mUsers.put(user.uuid, user);
        return user;
    }

    private User anonymousUser(String deviceId) {
        User user = deviceId == null ? null : mUsers.get(mDeviceUsers.get(deviceId));
        if (user == null || !user.connections.isEmpty()) {
            user = new User();
            user.displayName = "Guest";
            mUsers.put(user.uuid, user);
            if (deviceId != null) {
                mDeviceUsers.put(deviceId, user.uuid);
            }
        }
        return user;
    }

    private User currentUser(HttpExchange exchange) throws Refusal {
        String sid = exchange.getRequestHeaders().getFirst("X-Rave-Session");
        String uuid = sid == null ? null : mSessions.get(sid);
        if (uuid == null) {
            throw new Refusal(401, "No session");
        }
        return mUsers.get(uuid);
    }

    private JsonObject session(User user) {
        String sid = newId();
        mSessions.put(sid, user.uuid);
        JsonObject answer = new JsonObject();
        answer.addProperty("sid", sid);
        answer.add("user", json(user));
        return answer;
    }

    private static JsonObject json(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("uuid", user.uuid);
        json.addProperty("username", user.username);
        json.addProperty("displayName", user.displayName);
        json.addProperty("email", user.email);
        json.addProperty("pictureURL", user.pictureURL);
        json.addProperty("thirdPartyId", user.thirdPartyId);
        json.addProperty("state", user.connections.isEmpty() ? "anonymous" : "authenticated");
        return json;
    }

    private static JsonObject message(String msg) {
        JsonObject field = new JsonObject();
        field.addProperty("msg", msg);
        return field;
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // GET /pictures/{uuid}
    private void picture(HttpExchange exchange) throws IOException {
        byte[] picture;
        synchronized (this) {
            User user = mUsers.get(exchange.getRequestURI().getPath().substring("/pictures/".length()));
            picture = user == null ? null : user.picture;
        }
        if (picture == null) {
            StandInServer.send(exchange, 404, "{\"error\":\"no picture\"}");
            return;
        }
        exchange.sendResponseHeaders(200, picture.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(picture);
        }
        exchange.close();
    }

    // GET /skins/{name}.zip
    private void skin(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/skins/".length()).replaceAll("\\.zip$", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (this) {
            Map<String, String> files = mSkins.get(name);
            if (files == null) {
                StandInServer.send(exchange, 404, "{\"error\":\"unknown skin\"}");
                return;
            }
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, String> file : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
        exchange.close();
    }
}
