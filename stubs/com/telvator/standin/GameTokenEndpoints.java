/*
 * Stand-in for the identity service's game tokens (the library's bfg_game_token_service). It
 * issues a token to a registered game that asks as a build of the store it is registered under,
 * keeps what each token was issued for, and tells the other stand-in services whether a token
 * they are shown was issued here.
 */
package com.telvator.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GameTokenEndpoints {
    /** The request's fields; a token is issued only when every one is given. */
    private static final String[] FIELDS = {"bundleExternalId", "gameExternalId", "languageCode", "marketplace", "version", "platform"};

    private final StandInServer mServer;
    /** Token to the request fields it was issued for. */
    private final Map<String, JsonObject> mTokens = new ConcurrentHashMap<>();

    public GameTokenEndpoints(StandInServer server) {
        mServer = server;
        server.route("/identity/gameTokens", this::issue);
    }

    /**
     * Checks a token: what it was issued for (the bundle, game, language, marketplace, version
     * and platform asked with), or null when this server did not issue it.
     */
    public JsonObject claims(String token) {
        JsonObject claims = token != null ? mTokens.get(token) : null;
        return claims != null ? claims.deepCopy() : null;
    }

    // POST /identity/gameTokens {bundleExternalId, gameExternalId, languageCode, marketplace, version, platform}
    private void issue(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServer.send(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            StandInServer.send(exchange, 400, "{\"error\":\"body is not a JSON object\"}");
            return;
        }
        JsonObject claims = new JsonObject();
        for (String field : FIELDS) {
            JsonElement value = request.get(field);
            if (value == null || !value.isJsonPrimitive() || value.getAsString().isEmpty()) {
                StandInServer.send(exchange, 400, "{\"error\":\"missing " + field + "\"}");
                return;
            }
            claims.addProperty(field, value.getAsString());
        }
        JsonObject app = mServer.app(claims.get("bundleExternalId").getAsString());
        if (app == null) {
            StandInServer.send(exchange, 404, "{\"error\":\"unknown app\"}");
            return;
        }
        // A game registered for the Amazon store is served to its Amazon build only, any other to
        // its Play build.
        String marketplace = "Amazon".equalsIgnoreCase(app.get("appStore").getAsString()) ? "amazon" : "play";
        if (!marketplace.equals(claims.get("marketplace").getAsString())) {
            StandInServer.send(exchange, 403, "{\"error\":\"app is not sold on this marketplace\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        mTokens.put(token, claims);
        JsonObject response = new JsonObject();
        response.addProperty("token", token);
        StandInServer.send(exchange, 200, response.toString());
    }
}
